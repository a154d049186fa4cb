package esri.workflow.utils.arcgisClient

import play.api.libs.ws.{WSClient, WSRequest}

import javax.inject.{Inject, Singleton}
import scala.concurrent.Future
import scala.util.Try

/** HTTP requests to the portal, its servers and other hosts; a URL that cannot be used gives a failed Future. */
@Singleton
class ArcGISClient @Inject()(ws: WSClient) {

  def url(url: String): Future[WSRequest] = Future.fromTry(Try(ws.url(url)))
}
