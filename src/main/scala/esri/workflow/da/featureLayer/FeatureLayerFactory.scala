package esri.workflow.da.featureLayer

import esri.workflow.WorkflowConstants
import esri.workflow.actors.JobStatus
import esri.workflow.da.HostingServerUrlProvider
import esri.workflow.exceptions.WorkflowDataStoreException
import esri.workflow.models.rest.diagram.FeatureServiceDataReferenceCapabilities
import esri.workflow.utils.PortalTokenHelper
import esri.workflow.utils.arcgisClient.ArcGISClient
import play.api.libs.json.{JsObject, JsValue}
import play.api.libs.ws.WSRequest

import javax.inject.{Inject, Singleton}
import scala.collection.concurrent.TrieMap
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
 * status and service capabilities. Requests carry the hosting server token made from the context's token.
 */
@Singleton
class FeatureLayerFactory @Inject()(hostingServerUrlProvider: HostingServerUrlProvider,
                                    client: ArcGISClient,
                                    credentialProvider: CredentialProvider,
                                    portalTokenHelper: PortalTokenHelper)(implicit ec: ExecutionContext) {

  /** Layer and table ids by name, per service URL. */
  private val layerIds = TrieMap[String, Future[Map[String, Int]]]()

  def getFeatureLayer[T](ctx: RequestContextUnknownSchema, table: String): FeatureLayer[T] = new FeatureLayer[T](ctx, table, this)

  /** Forgets the layer and table ids read from the item's services (after their layers changed). */
  def clearCachedLayers(ctx: RequestContextBase): Unit = layerIds.filterInPlace((url, _) => !url.contains(s"_${ctx.itemId}/"))

  /**
   * Status of the asynchronous job at `url` (e.g. a status URL handed back by an async operation); a status this
   * enum does not name (such as "ExportingData") counts as in progress.
   */
  def checkAsyncJobStatus(url: String)(implicit ctx: RequestContext): Future[JobStatus] =
    call(url, ctx).map(js => JobStatus.withNameInsensitiveOption((js \ "status").as[String]).getOrElse(JobStatus.InProgress))

  /** What the service at `url` supports: branch versioning (`hasVersionedData`), replicas (`syncEnabled`), validation. */
  def getFeatureServiceCapabilities(url: String)(implicit ctx: RequestContext): Future[Seq[FeatureServiceDataReferenceCapabilities]] =
    call(url, ctx).map { js =>
      val capabilities = (js \ "capabilities").asOpt[String].getOrElse("").split(",").map(_.trim)
      Seq(
        FeatureServiceDataReferenceCapabilities.SupportsBranchVersioning -> (js \ "hasVersionedData").asOpt[Boolean].contains(true),
        FeatureServiceDataReferenceCapabilities.SupportsCreateReplica -> (js \ "syncEnabled").asOpt[Boolean].contains(true),
        FeatureServiceDataReferenceCapabilities.SupportsDataQuality -> capabilities.contains("Validation")
      ).collect { case (capability, true) => capability }
    }

  /** URL of `table` in the item's schema service (`<service URL>/<layer id>`). */
  private[featureLayer] def layerUrl(ctx: RequestContextUnknownSchema, table: String): Future[String] =
    for {
      serverUrl <- hostingServerUrlProvider.getHostingServerUrl(Some(ctx.itemOrgId), Some(ctx.token))
      serviceUrl = s"$serverUrl/rest/services/${hostingServerUrlProvider.serviceRoot}/${WorkflowConstants.schemaBaseName}_${ctx.itemId}/FeatureServer"
      ids <- layerIds.updateWith(serviceUrl) {
        case Some(known) if !known.value.exists(_.isFailure) => Some(known)
        case _ => Some(call(serviceUrl, ctx).map { js =>
          Seq("layers", "tables").flatMap(k => (js \ k).asOpt[Seq[JsObject]].getOrElse(Nil))
            .map(l => (l \ "name").as[String] -> (l \ "id").as[Int]).toMap
        })
      }.get
    } yield s"$serviceUrl/${ids.getOrElse(table, throw new WorkflowDataStoreException(s"The service $serviceUrl has no table $table"))}"

  private def authHeaders(ctx: RequestContextUnknownSchema): Future[Seq[(String, String)]] =
    Future.delegate(credentialProvider.getAuthHeaders(Some(ctx.token), t => portalTokenHelper.getHostingServerToken(ctx.itemOrgId, t)()))

  /** A request to `url` with `f=json` and the auth headers (the hosting server token made from the context's token). */
  private[featureLayer] def authorized(url: String, ctx: RequestContextUnknownSchema): Future[WSRequest] =
    for {
      headers <- authHeaders(ctx)
      request <- client.url(url)
    } yield request.addHttpHeaders(headers: _*).addQueryStringParameters("f" -> "json")

  /** `ArcGISClient.json` (a GET, or a form POST when `post`) with the auth headers of `authorized`. */
  private[da] def call(url: String, ctx: RequestContextUnknownSchema, params: Seq[(String, String)] = Nil,
                       post: Boolean = false): Future[JsValue] =
    authHeaders(ctx).flatMap(client.json(url, params, post, _))
}
