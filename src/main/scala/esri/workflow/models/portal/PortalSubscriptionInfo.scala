/*
 * Decodes portal subscription JSON into org capabilities and a state string.
 */
package esri.workflow.models.portal

import play.api.libs.functional.syntax._
import play.api.libs.json.{JsPath, Reads}

case class PortalSubscriptionInfo(
    orgCapabilities: Seq[OrgCapability]
  , state: String
)
object PortalSubscriptionInfo{
  /**
   * Absent keys give an empty list and an empty string rather than failing.
   */
  implicit val read: Reads[PortalSubscriptionInfo] = (
    (JsPath \ "orgCapabilities").readWithDefault[Seq[OrgCapability]](Seq.empty) and
    (JsPath \ "state").readWithDefault[String]("")
  )(PortalSubscriptionInfo.apply _)
}
