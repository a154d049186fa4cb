package esri.workflow.da.featureLayer

import esri.workflow.WorkflowConstants
import esri.workflow.actors.JobStatus
import esri.workflow.da.HostingServerUrlProvider
import esri.workflow.exceptions.WorkflowDataStoreException
import esri.workflow.models.rest.diagram.FeatureServiceDataReferenceCapabilities
import esri.workflow.utils.JsonHelpers._
import esri.workflow.utils.PortalTokenHelper
import esri.workflow.utils.arcgisClient.ArcGISClient
import play.api.Logger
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

  implicit private val logger: Logger = Logger(getClass)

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
    getJson(url, ctx).map(js => JobStatus.withNameInsensitiveOption((js \ "status").as[String]).getOrElse(JobStatus.InProgress))

  /** What the service at `url` supports: branch versioning (`hasVersionedData`), replicas (`syncEnabled`), validation. */
  def getFeatureServiceCapabilities(url: String)(implicit ctx: RequestContext): Future[Seq[FeatureServiceDataReferenceCapabilities]] =
    getJson(url, ctx).map { js =>
      val capabilities = (js \ "capabilities").asOpt[String].getOrElse("").split(",").map(_.trim)
      Seq(
        FeatureServiceDataReferenceCapabilities.SupportsBranchVersioning -> (js \ "hasVersionedData").asOpt[Boolean].contains(true),
        FeatureServiceDataReferenceCapabilities.SupportsCreateReplica -> (js \ "syncEnabled").asOpt[Boolean].contains(true),
        FeatureServiceDataReferenceCapabilities.SupportsDataQuality -> capabilities.contains("Validation")
      ).collect { case (capability, true) => capability }
    }

  /** A request to `<layer URL>/<operation>` of `table` in the item's schema service, with `f=json` and the auth headers. */
  private[featureLayer] def layerRequest(ctx: RequestContextUnknownSchema, table: String, operation: String): Future[WSRequest] =
    for {
      serverUrl <- hostingServerUrlProvider.getHostingServerUrl(Some(ctx.itemOrgId), Some(ctx.token))
      serviceUrl = s"$serverUrl/rest/services/${hostingServerUrlProvider.serviceRoot}/${WorkflowConstants.schemaBaseName}_${ctx.itemId}/FeatureServer"
      ids <- layerIds.updateWith(serviceUrl) {
        case Some(known) if !known.value.exists(_.isFailure) => Some(known)
        case _ => Some(getJson(serviceUrl, ctx).map { js =>
          Seq("layers", "tables").flatMap(k => (js \ k).asOpt[Seq[JsObject]].getOrElse(Nil))
            .map(l => (l \ "name").as[String] -> (l \ "id").as[Int]).toMap
        })
      }.get
      id = ids.getOrElse(table, throw new WorkflowDataStoreException(s"The service $serviceUrl has no table $table"))
      request <- authorized(s"$serviceUrl/$id/$operation", ctx)
    } yield request

  private def authorized(url: String, ctx: RequestContextUnknownSchema): Future[WSRequest] =
    for {
      headers <- Future.delegate(credentialProvider.getAuthHeaders(Some(ctx.token),
        t => portalTokenHelper.getHostingServerToken(ctx.itemOrgId, t)()))
      request <- client.url(url)
    } yield request.addHttpHeaders(headers: _*).addQueryStringParameters("f" -> "json")

  private def getJson(url: String, ctx: RequestContextUnknownSchema): Future[JsValue] =
    authorized(url, ctx).flatMap(_.get()).map(_.json.getCheckedJson)
}
