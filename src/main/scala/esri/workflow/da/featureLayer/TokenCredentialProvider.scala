package esri.workflow.da.featureLayer

import esri.workflow.WorkflowConstants.Security.xEsriAuthHeader
import play.api.Configuration

import javax.inject.{Inject, Singleton}
import scala.concurrent.{ExecutionContext, Future}

/**
 * Sends tokens as `Bearer` values of the `xEsriAuthHeader` header: the server token made from the
 * portal token for server requests, the portal token itself for token exchange. The secret key is
 * the configured `wmx.portalSecretKey`.
 */
@Singleton
class TokenCredentialProvider @Inject()(config: Configuration)(implicit ec: ExecutionContext) extends CredentialProvider {

  override def getAuthHeaders(maybeToken: Option[String],
                              serverTokenGenerator: String => Future[String]): Future[Seq[(String, String)]] =
    maybeToken match {
      case Some(token) => serverTokenGenerator(token).map(serverToken => Seq(xEsriAuthHeader -> s"Bearer $serverToken"))
      case None        => Future.successful(Nil)
    }

  override def getTokenExchangeHeaders(maybeToken: Option[String]): Seq[(String, String)] =
    maybeToken.map(token => xEsriAuthHeader -> s"Bearer $token").toSeq

  override val getPortalSecretKey: String = config.get[String]("wmx.portalSecretKey")
}
