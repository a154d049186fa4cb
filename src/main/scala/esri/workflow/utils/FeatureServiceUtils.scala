package esri.workflow.utils

import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.models.LogWriter
import esri.workflow.exceptions.WorkflowException
import esri.workflow.models.portal.{AsyncStatusClient, PortalContentClient, StatusResponse}
import esri.workflow.utils.arcgisClient.ArcGISClient
import play.api.libs.json.{JsObject, JsValue, Json}

import javax.inject.{Inject, Singleton}
import scala.concurrent.{ExecutionContext, Future}

/** Client of feature services: replicas and layer queries. */
@Singleton
class FeatureServiceUtils @Inject()(ws: ArcGISClient, portalTokenHelper: PortalTokenHelper,
                                    protected val logWriter: LogWriter, contentClient: PortalContentClient)
                                   (implicit ec: ExecutionContext)
  extends AsyncStatusClient(ws, portalTokenHelper) {

  /**
   * Submits an asynchronous `createReplica` (a mobile geodatabase by URL, with attachments) of `layers` (all the
   * service's layers and tables when None) within `geometry`, an ArcGIS REST geometry JSON.
   */
  def createReplica(privateUrl: String, replicaName: String, layers: Option[Seq[Int]], geometry: String,
                    replicaOptions: Long)(implicit ctx: RequestContext): Future[CreateReplicaSubmitted] = {
    val geometryJson = Json.parse(geometry)
    val geometryType = Seq("rings" -> "Polygon", "paths" -> "Polyline", "points" -> "Multipoint", "x" -> "Point")
      .collectFirst { case (key, kind) if (geometryJson \ key).isDefined => s"esriGeometry$kind" }.getOrElse("esriGeometryEnvelope")
    for {
      layerIds <- layers.map(Future.successful).getOrElse(serverRequest(privateUrl, ctx.token, post = false).map(info =>
        Seq("layers", "tables").flatMap(k => (info \ k).asOpt[Seq[JsObject]].getOrElse(Nil)).map(l => (l \ "id").as[Int])))
      reply <- serverRequest(s"$privateUrl/createReplica", ctx.token, Seq("replicaName" -> replicaName,
        "layers" -> layerIds.mkString(","), "geometry" -> geometry, "geometryType" -> geometryType,
        "transportType" -> "esriTransportTypeUrl", "returnAttachments" -> "true", "dataFormat" -> "sqlite", "async" -> "true") ++
        (geometryJson \ "spatialReference").asOpt[JsObject].map("inSR" -> _.toString) ++
        Option.when(replicaOptions != 0)("replicaOptions" -> replicaOptions.toString))
    } yield reply.as[CreateReplicaSubmitted]
  }

  /** Left while the replica is being created, then its result. */
  def checkCreateReplica(statusUrl: String)(implicit ctx: RequestContext): Future[Either[StatusResponse, CreateReplicaResult]] =
    checkStatus[CreateReplicaResult](statusUrl, ctx.token, ctx)

  /** The replica's information: its version and layers. */
  def getReplica(privateUrl: String, replicaId: String)(implicit ctx: RequestContext): Future[ReplicaDetails] =
    serverRequest(s"$privateUrl/replicas/$replicaId", ctx.token, post = false).map(_.as[ReplicaDetails])

  /**
   * The JSON reply of the layer's `query` operation, sent `params` (with `f=json`): on the service at `serviceUrl` or, when
   * that is empty, on the service of the portal item (its private URL when `usePrivateUrl`).
   */
  def queryLayer(props: FeatureServiceProperties, params: Map[String, Seq[String]])
                (implicit ctx: RequestContext): Future[JsValue] =
    for {
      serviceUrl <- if (props.serviceUrl.nonEmpty) Future.successful(props.serviceUrl)
        else contentClient.getItem(props.itemId, ctx.token).map(item =>
          item.privateUrl.filter(_ => props.usePrivateUrl.contains(true)).orElse(item.url)
            .getOrElse(throw new WorkflowException(s"Item ${props.itemId} has no service URL")))
      reply <- serverRequest(s"${serviceUrl.stripSuffix("/")}/${props.layerId}/query", ctx.token,
        params.toSeq.flatMap { case (k, vs) => vs.map(k -> _) }.filterNot(_._1 == "f"), post = false)
    } yield reply
}
