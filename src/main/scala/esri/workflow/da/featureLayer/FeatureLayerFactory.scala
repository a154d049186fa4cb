package esri.workflow.da.featureLayer

import scala.concurrent.Future

trait CredentialProvider {
  /**
   * Returns a Future, unlike getTokenExchangeHeaders, so header lookup may finish asynchronously.
   */
  def getAuthHeaders(
                      maybeToken          : Option[String],
                      serverTokenGenerator: (String) => Future[String]): Future[Seq[(String, String)]]

  def getTokenExchangeHeaders(maybeToken: Option[String]): Seq[(String, String)]

  /**
   * Declared as a val, so each provider supplies one fixed key.
   */
  val getPortalSecretKey:String
}

abstract class RequestContextBase {
  def itemId: String

  def itemOrgId: String
}

case class RequestContextUnknownSchema(token: String,
                                       itemId: String,
                                       itemOrgId: String) extends RequestContextBase

case class RequestContextAnonymous(itemId: String,
                                   itemOrgId: String) extends RequestContextBase

/**
 * The headers stay a pending Future while the key is already resolved.
 */
case class SecurityInfoNoToken(authHeader     : Future[Seq[(String, String)]],
                               portalSecretKey: String)
