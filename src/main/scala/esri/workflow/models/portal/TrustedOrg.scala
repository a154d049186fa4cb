/*
 * Decodes a trust record into the target and source org ids.
 */
package esri.workflow.models.portal

import play.api.libs.functional.syntax._
import play.api.libs.json._
import play.api.libs.json.Reads._

case class TrustedOrg(
    toOrgId: String
  , fromOrgId: String
)

object TrustedOrg{
  /**
   * If either nested id is missing, decoding fails.
   */
  implicit val read: Reads[TrustedOrg] = (
    (JsPath \ "to" \ "orgId").read[String] and
    (JsPath \ "from" \ "orgId").read[String]
  )(TrustedOrg.apply _)
}
