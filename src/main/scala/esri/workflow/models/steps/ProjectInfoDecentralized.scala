/*
 * Holds a project's type with an optional path and optional portal item details; a macro-derived
 * format reads and writes it under matching JSON keys.
 */
package esri.workflow.models.steps

import esri.workflow.models.rest.PortalType
import play.api.libs.json.{Format, Json}

/**
 * The backticks let the reserved word type name this field, so its JSON key is "type".
 */
case class ProjectInfoDecentralized(`type`: ProjectType,
                                    path: Option[String],
                                    portalType:Option[PortalType],
                                    portalUrl:Option[String],
                                    itemId:Option[String],
                                    itemAlias:Option[String],
                                    itemDownloadFilename:Option[String])
object ProjectInfoDecentralized {
  implicit val format: Format[ProjectInfoDecentralized] = Json.format[ProjectInfoDecentralized]
}
