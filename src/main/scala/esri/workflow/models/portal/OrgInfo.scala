package esri.workflow.models.portal

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

/**
 * The caller's portal session: its token (and, once exchanged for a long-lived one, the token it replaced),
 * the signed-in user and the user's organization.
 */
case class OrgInfo(token: String, user: User, userOrgId: String, previousToken: Option[String] = None)

object OrgInfo {
  implicit val format: Format[OrgInfo] = Jsonx.formatCaseClassUseDefaults[OrgInfo]

  /** Cache key of the OrgInfo cached for a token, from the token's hash. */
  def buildCacheKey(hashedToken: String): String = s"ORG_INFO_$hashedToken"
}
