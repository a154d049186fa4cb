package esri.workflow.da

import esri.workflow.utils.arcgisClient.ArcGISClient

import javax.inject.{Inject, Singleton}
import scala.concurrent.{ExecutionContext, Future}

/**
 * Where the portal's hosting server is: the folder of its hosted services and its admin URL.
 */
@Singleton
class HostingServerUrlProvider @Inject()(client: ArcGISClient)(implicit ec: ExecutionContext) {

  /** Folder of the hosted services on the hosting server. */
  val serviceRoot: String = "Hosted"

  /** Base admin URL of the hosting server of the org `refererOption`. */
  def getHostingServerAdminBaseUrl(refererOption: Option[String], tokenOption: Option[String]): Future[String] = ???
}
