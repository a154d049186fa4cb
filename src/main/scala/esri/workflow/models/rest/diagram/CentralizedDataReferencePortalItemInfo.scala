package esri.workflow.models.rest.diagram

import esri.workflow.models.rest.PortalType

import play.api.libs.json._

/**
 * Provides information about a portal item containing centralized data.
 */
case class CentralizedDataReferencePortalItemInfo(
  itemId: String,
  portalType: Option[PortalType],
  portalUrl: Option[String]
)

object CentralizedDataReferencePortalItemInfo {

  /**
   * Macro-derived format: None fields are omitted on write, and missing keys read as None.
   */
  implicit val formats: Format[CentralizedDataReferencePortalItemInfo] = Json.format

}
