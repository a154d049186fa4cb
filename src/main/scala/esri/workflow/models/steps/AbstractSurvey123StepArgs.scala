/*
 * Describes the arguments of a Survey123 step: a sealed trait holding the shared settings, and a
 * decentralized variant that adds the survey id, name and portal and converts to and from JSON.
 */
package esri.workflow.models.steps

import esri.workflow.models.rest.{PortalType, RelationshipType}
import play.api.libs.json._

sealed trait AbstractSurvey123StepArgs {
  val surveyMode: SurveyMode
  val surveyRecordType: SurveyRecordType
  val relationshipType: RelationshipType
  val isExpandedView: Option[Boolean]
}

case class Survey123StepArgsDecentralized(
  surveyId: String,
  name: String,
  portalType: PortalType,
  portalUrl: Option[String],
  override val surveyMode: SurveyMode,
  override val surveyRecordType: SurveyRecordType,
  override val relationshipType: RelationshipType,
  override val isExpandedView: Option[Boolean],
) extends AbstractSurvey123StepArgs

object Survey123StepArgsDecentralized {
  /**
   * The macro-derived format treats the Option fields as nullable, so portalUrl and isExpandedView
   * may be missing from the input and are left out of the output when None.
   */
  implicit val format: Format[Survey123StepArgsDecentralized] = Json.format[Survey123StepArgsDecentralized]
}
