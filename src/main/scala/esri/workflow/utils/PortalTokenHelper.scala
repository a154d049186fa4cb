package esri.workflow.utils

import esri.workflow.da.HostingServerUrlProvider
import esri.workflow.da.featureLayer.CredentialProvider
import esri.workflow.exceptions.{PortalException, TokenGenerationException}
import esri.workflow.utils.arcgisClient.ArcGISClient

import javax.inject.{Inject, Singleton}
import scala.collection.concurrent.TrieMap
import scala.concurrent.duration._
import scala.concurrent.{ExecutionContext, Future}

/** Tokens from the portal's `generateToken`; a refused request fails with `TokenGenerationException`. */
@Singleton
class PortalTokenHelper @Inject()(client: ArcGISClient, credentialProvider: CredentialProvider,
                                  hostingServerUrlProvider: HostingServerUrlProvider)(implicit ec: ExecutionContext) {
  private val longLivedExpiration = 14.days
  /** Server tokens by (server, portal token), with their expiry (epoch ms). */
  private val serverTokens = TrieMap[(String, String), (String, Long)]()
  private val serverRoot = "(?i)^(.*?)/(?:rest|admin)(?:[/?].*)?$".r

  private def generate(params: Seq[(String, String)], headers: Seq[(String, String)] = Nil): Future[(String, Long)] =
    client.portal("generateToken", params, post = true, headers).map { json =>
      ((json \ "token").asOpt[String].getOrElse(throw TokenGenerationException("Failed to generate token: no token returned")),
        (json \ "expires").asOpt[Long].getOrElse(0L))
    }.recover { case e: PortalException => throw TokenGenerationException(s"Failed to generate token: ${e.getMessage}") }

  /** A token with a longer lifetime for the user of `token`. */
  def getLongLivedToken(token: String): Future[String] =
    generate(Seq("expiration" -> longLivedExpiration.toMinutes.toString),
      credentialProvider.getTokenExchangeHeaders(Some(token))).map(_._1)

  /** A token for the federated server that hosts `url` (its root is the part before `/rest` or `/admin`). */
  def getFederatedServerToken(url: String, token: String, useCache: Boolean): Future[String] = {
    val server = url match {
      case serverRoot(root) => root
      case _ => url
    }
    serverTokens.get((server, token)).filter(t => useCache && t._2 > System.currentTimeMillis() + 60000) match {
      case Some((cached, _)) => Future.successful(cached)
      case None =>
        generate(Seq("token" -> token, "serverUrl" -> server, "request" -> "getToken")).map { generated =>
          serverTokens.filterInPlace((_, t) => t._2 > System.currentTimeMillis())
          serverTokens.put((server, token), generated)
          generated._1
        }
    }
  }

  def generateTokenUsingPassword(username: String, password: String, expiration: FiniteDuration): Future[String] =
    generate(Seq("username" -> username, "password" -> password, "client" -> "requestip",
      "expiration" -> expiration.toMinutes.toString)).map(_._1)

  /** A token for the hosting server of organization `orgId`. */
  def getHostingServerToken(orgId: String, token: String)(): Future[String] =
    hostingServerUrlProvider.getHostingServerUrl(None, Some(token))
      .flatMap(getFederatedServerToken(_, token, useCache = true))
}
