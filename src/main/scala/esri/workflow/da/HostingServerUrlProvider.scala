package esri.workflow.da

import esri.workflow.exceptions.PortalException
import esri.workflow.utils.arcgisClient.ArcGISClient
import play.api.libs.json.JsObject

import javax.inject.{Inject, Singleton}
import scala.concurrent.{ExecutionContext, Future}

/**
 * Where the portal's hosting server is: the folder of its hosted services and its URLs, as the portal's
 * `portals/self/servers` lists them.
 */
@Singleton
class HostingServerUrlProvider @Inject()(client: ArcGISClient)(implicit ec: ExecutionContext) {

  /** Folder of the hosted services on the hosting server. */
  val serviceRoot: String = "Hosted"

  /** Base URL of the hosting server (its REST services are under `/rest/services`). */
  def getHostingServerUrl(refererOption: Option[String], tokenOption: Option[String]): Future[String] =
    client.portal("portals/self/servers", tokenOption.map("token" -> _).toSeq, headers = refererOption.map("Referer" -> _).toSeq)
      .map(json => (json \ "servers").asOpt[Seq[JsObject]].getOrElse(Nil)
        .find(s => (s \ "serverRole").asOpt[String].contains("HOSTING_SERVER"))
        .flatMap(s => (s \ "url").asOpt[String])
        .getOrElse(throw PortalException("The portal has no hosting server")))

  /** Base admin URL of the hosting server of the org `refererOption`. */
  def getHostingServerAdminBaseUrl(refererOption: Option[String], tokenOption: Option[String]): Future[String] =
    getHostingServerUrl(refererOption, tokenOption).map(url => s"$url/admin/services")
}
