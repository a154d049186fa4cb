package esri.workflow.utils.arcgisClient

import esri.workflow.exceptions.PortalException
import play.api.libs.json.{JsObject, JsValue}
import play.api.libs.ws.{WSClient, WSRequest}
import play.api.{Configuration, Logger}

import javax.inject.{Inject, Singleton}
import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

/** HTTP requests to the portal, its servers and other hosts; a URL that cannot be used gives a failed Future. */
@Singleton
class ArcGISClient @Inject()(ws: WSClient, config: Configuration)(implicit ec: ExecutionContext) {
  private val logger = Logger(this.getClass)

  /** Base of the portal's sharing REST API (`<wmx.portalUrl>/sharing/rest`). */
  val portalRestUrl: String = config.get[String]("wmx.portalUrl").stripSuffix("/") + "/sharing/rest"

  def url(url: String): Future[WSRequest] = Future.fromTry(Try(ws.url(url)))

  /**
   * Calls `<portalRestUrl>/<path>` with `f=json` and `params`: a GET, or a form POST when `post`. A failed HTTP status
   * or an ArcGIS REST error (`{"error": {"code", "message", "details"}}`, sent with HTTP 200) fails with `PortalException`.
   */
  def portal(path: String, params: Seq[(String, String)], post: Boolean = false,
             headers: Seq[(String, String)] = Nil): Future[JsValue] = {
    val all = ("f" -> "json") +: params
    url(s"$portalRestUrl/$path").flatMap { req =>
      val r = req.addHttpHeaders(headers: _*)
      if (post) r.post(all.groupMap(_._1)(_._2)) else r.withQueryStringParameters(all: _*).get()
    }.map { resp =>
      if (resp.status != 200) throw PortalException(s"Portal request $path failed with HTTP status ${resp.status}")
      val json = Try(resp.json).getOrElse(throw PortalException(s"Portal request $path did not answer JSON"))
      (json \ "error").asOpt[JsObject].foreach { error =>
        logger.debug(s"Portal request $path failed: $error")
        val message = (error \ "message").asOpt[String].getOrElse("Request failed")
        throw new PortalException(s"$message (code ${(error \ "code").asOpt[JsValue].getOrElse("")})",
          details = (error \ "details").asOpt[Seq[String]].filter(_.nonEmpty))
      }
      json
    }
  }
}
