/*
 * Models a survey-backed data reference tied to a portal item and builds its JSON formats: a
 * general one, plus a writer for import hashing that removes the isValidated field.
 */
package esri.workflow.models.rest.diagram

import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder
import esri.workflow.utils.JsonHelpers._
import play.api.libs.json._

case class SurveyDataReference(
    override val id: String,
    override val alias: String,
    override val isValidated: Boolean,
    portalItem: CentralizedDataReferencePortalItemInfo
) extends AbstractCentralizedDataReference with ValidatedDataReference with PortalItemDataReference {
  /**
   * Fixed to Survey and not a constructor parameter, so the Jsonx case-class format does not read
   * or write it.
   */
  override val referenceType: CentralizedDataReferenceType.Survey.type = CentralizedDataReferenceType.Survey
}

object SurveyDataReference {
  private val formatCaseClassUseDefaults: OFormat[SurveyDataReference] = Jsonx.formatCaseClassUseDefaults[SurveyDataReference]

  implicit val formats: Format[SurveyDataReference] =
    AbstractCentralizedDataReference.getFormat(Jsonx.formatCaseClassUseDefaults[SurveyDataReference])

  /**
   * Starts from the same defaults-aware case-class format before removing isValidated.
   */
  val importHashWrites: OWrites[SurveyDataReference] = formatCaseClassUseDefaults
    .removeField("isValidated")
}
