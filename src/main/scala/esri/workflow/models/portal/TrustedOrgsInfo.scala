/*
 * Decodes a required trustedOrgs array, reading each element with the TrustedOrg reader.
 */
package esri.workflow.models.portal

import play.api.libs.functional.syntax._ 
import play.api.libs.json._
import play.api.libs.json.Reads._

case class TrustedOrgsInfo(trustedOrgs: Seq[TrustedOrg])

object TrustedOrgsInfo{
  implicit val read: Reads[TrustedOrgsInfo] = Json.reads[TrustedOrgsInfo]

}
