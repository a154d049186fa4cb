package esri.workflow.da

import esri.workflow.exceptions.PortalException
import esri.workflow.utils.arcgisClient.ArcGISClient
import play.api.Configuration
import play.api.libs.json.JsObject

import javax.inject.{Inject, Singleton}
import scala.concurrent.{ExecutionContext, Future}

/**
 * Where the portal's hosting server is: the folder of its hosted services and its URLs, as the portal's
 * `portals/self/servers` lists them.
 */
@Singleton
class HostingServerUrlProvider @Inject()(client: ArcGISClient, config: Configuration)(implicit ec: ExecutionContext) {

  private val portalUrl = config.get[String]("wmx.portalUrl")

  /** Folder of the hosted services on the hosting server. */
  val serviceRoot: String = "Hosted"

  /** Base URL of the hosting server (its REST services are under `/rest/services`). */
  def getHostingServerUrl(refererOption: Option[String], tokenOption: Option[String]): Future[String] =
    for {
      request <- client.url(s"$portalUrl/sharing/rest/portals/self/servers")
      response <- request.withQueryStringParameters(Seq("f" -> "json") ++ tokenOption.map("token" -> _): _*)
        .addHttpHeaders(refererOption.map("Referer" -> _).toSeq: _*).get()
    } yield (response.json \ "servers").asOpt[Seq[JsObject]].getOrElse(Nil)
      .find(s => (s \ "serverRole").asOpt[String].contains("HOSTING_SERVER"))
      .flatMap(s => (s \ "url").asOpt[String])
      .getOrElse(throw PortalException("The portal has no hosting server"))

  /** Base admin URL of the hosting server of the org `refererOption`. */
  def getHostingServerAdminBaseUrl(refererOption: Option[String], tokenOption: Option[String]): Future[String] =
    getHostingServerUrl(refererOption, tokenOption).map(url => s"$url/admin/services")
}
