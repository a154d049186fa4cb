package esri.workflow.da.featureLayer

import esri.workflow.actors.JobStatus
import esri.workflow.da.HostingServerUrlProvider
import esri.workflow.models.rest.diagram.FeatureServiceDataReferenceCapabilities
import esri.workflow.utils.arcgisClient.ArcGISClient

import javax.inject.{Inject, Singleton}
import scala.concurrent.{ExecutionContext, Future}
import scala.language.implicitConversions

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

/**
 * Context of a request on a workflow item whose schema version is known.
 */
case class RequestContext(token: String,
                          itemId: String,
                          itemOrgId: String,
                          schemaVersion: Seq[Int] = Nil) extends RequestContextBase

object RequestContext {
  implicit def ctxToCtxUnknownSchema(ctx: RequestContext): RequestContextUnknownSchema =
    RequestContextUnknownSchema(ctx.token, ctx.itemId, ctx.itemOrgId)
}

case class RequestContextAnonymous(itemId: String,
                                   itemOrgId: String) extends RequestContextBase

/**
 * The headers stay a pending Future while the key is already resolved.
 */
case class SecurityInfoNoToken(authHeader     : Future[Seq[(String, String)]],
                               portalSecretKey: String)

/**
 * Client of the feature services of a workflow item: its tables by `WorkflowConstants.Tables` name, async job
 * status and service capabilities.
 */
@Singleton
class FeatureLayerFactory @Inject()(hostingServerUrlProvider: HostingServerUrlProvider,
                                    client: ArcGISClient,
                                    credentialProvider: CredentialProvider)(implicit ec: ExecutionContext) {

  def getFeatureLayer[T](ctx: RequestContextUnknownSchema, table: String): FeatureLayer[T] = new FeatureLayer[T](ctx, table)

  /**
   * Status of the asynchronous job at `url` (e.g. a status URL handed back by an async operation).
   */
  def checkAsyncJobStatus(url: String)(implicit ctx: RequestContext): Future[JobStatus] = ???

  def getFeatureServiceCapabilities(url: String)(implicit ctx: RequestContext): Future[Seq[FeatureServiceDataReferenceCapabilities]] = ???
}
