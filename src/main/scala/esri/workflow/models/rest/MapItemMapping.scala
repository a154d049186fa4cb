package esri.workflow.models.rest

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

/**
 * Only targetPortalItemId is required, so reading JSON without it fails; every other field may be
 * absent and becomes None.
 */
case class MapItemMapping(targetPreserveValue: Option[Boolean] = None,
                          sourcePortalType: Option[PortalType] = None,
                          sourcePortalItemId: Option[String] = None,
                          targetPortalItemId: String,
                          sourcePortalUrl: Option[String] = None,
                          targetPortalUrl: Option[String] = None) extends MappingItem with PortalItemMapping

object MapItemMapping {
  // Missing optional fields fall back to their defaults; JsNull fields are left out when writing
  implicit val format: Format[MapItemMapping] = Jsonx.formatCaseClass[MapItemMapping]
}
