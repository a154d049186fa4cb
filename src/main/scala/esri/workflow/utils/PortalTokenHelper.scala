package esri.workflow.utils

import javax.inject.Singleton
import scala.concurrent.Future
import scala.concurrent.duration.FiniteDuration

/** Tokens from the portal. */
@Singleton
class PortalTokenHelper {
  /** A token with a longer lifetime for the user of `token`. */
  def getLongLivedToken(token: String): Future[String] = ???

  /** A token for the federated server that hosts `url`. */
  def getFederatedServerToken(url: String, token: String, useCache: Boolean): Future[String] = ???

  def generateTokenUsingPassword(username: String, password: String, expiration: FiniteDuration): Future[String] = ???

  /** A token for the hosting server of organization `orgId`. */
  def getHostingServerToken(orgId: String, token: String)(): Future[String] = ???
}
