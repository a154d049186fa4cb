/*
 * Describes where a step's project lives: its type plus an optional file path, portal details and
 * item identifiers. The backquoted type field is named "type" in JSON.
 */
package esri.workflow.actors

import esri.workflow.models.rest.PortalType
import esri.workflow.models.steps.ProjectType
import play.api.libs.json._

case class ProjectInfoStepInfoRequired
(
   `type`:ProjectType,
   path: Option[String],
   portalType: Option[PortalType],
   portalUrl: Option[String],
   itemId: Option[String],
   itemAlias: Option[String],
   itemDownloadFilename: Option[String]
)

object ProjectInfoStepInfoRequired {
  implicit val format: Format[ProjectInfoStepInfoRequired] = Json.format[ProjectInfoStepInfoRequired]
}
