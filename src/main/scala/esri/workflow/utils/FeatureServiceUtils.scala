package esri.workflow.utils

import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.models.LogWriter
import esri.workflow.models.portal.{AsyncStatusClient, StatusResponse}
import esri.workflow.utils.arcgisClient.ArcGISClient
import play.api.libs.json.JsValue

import javax.inject.{Inject, Singleton}
import scala.concurrent.Future

/** Client of feature services: replicas and layer queries. */
@Singleton
class FeatureServiceUtils @Inject()(ws: ArcGISClient, portalTokenHelper: PortalTokenHelper,
                                    protected val logWriter: LogWriter)
  extends AsyncStatusClient(ws, portalTokenHelper) {

  /** Submits an asynchronous `createReplica` on the service at `privateUrl`. */
  def createReplica(privateUrl: String, replicaName: String, layers: Option[Seq[Int]], geometry: String,
                    replicaOptions: Long)(implicit ctx: RequestContext): Future[CreateReplicaSubmitted] = ???

  /** Left while the replica is being created, then its result. */
  def checkCreateReplica(statusUrl: String)(implicit ctx: RequestContext): Future[Either[StatusResponse, CreateReplicaResult]] =
    checkStatus[CreateReplicaResult](statusUrl, ctx.token, ctx)

  def getReplica(privateUrl: String, replicaId: String)(implicit ctx: RequestContext): Future[ReplicaDetails] = ???

  /** The JSON reply of the layer's `query` operation. */
  def queryLayer(props: FeatureServiceProperties, params: Map[String, Seq[String]])
                (implicit ctx: RequestContext): Future[JsValue] = ???
}
