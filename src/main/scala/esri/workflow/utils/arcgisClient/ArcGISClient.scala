package esri.workflow.utils.arcgisClient

import esri.workflow.exceptions.{PortalException, WorkflowException}
import esri.workflow.utils.JsonHelpers._
import play.api.libs.json.JsValue
import play.api.libs.ws.{WSClient, WSRequest, WSResponse}
import play.api.{Configuration, Logger}

import javax.inject.{Inject, Singleton}
import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

/** HTTP requests to the portal, its servers and other hosts; a URL that cannot be used gives a failed Future. */
@Singleton
class ArcGISClient @Inject()(ws: WSClient, config: Configuration)(implicit ec: ExecutionContext) {
  implicit private val logger: Logger = Logger(this.getClass)

  /** Base of the portal's sharing REST API (`<wmx.portalUrl>/sharing/rest`). */
  private val portalRestUrl: String = config.get[String]("wmx.portalUrl").stripSuffix("/") + "/sharing/rest"

  def url(url: String): Future[WSRequest] = Future.fromTry(Try(ws.url(url)))

  /** `f=json` and `params` to `url` with `headers`: a GET, or a form POST when `post`. */
  private def send(url: String, params: Seq[(String, String)], post: Boolean, headers: Seq[(String, String)]): Future[WSResponse] = {
    val all = ("f" -> "json") +: params
    this.url(url).flatMap { req =>
      val r = req.addHttpHeaders(headers: _*)
      if (post) r.post(all.groupMap(_._1)(_._2)) else r.withQueryStringParameters(all: _*).get()
    }
  }

  /** Calls a REST operation at `url` (see `send`); its reply, checked by `getCheckedJson`. */
  def json(url: String, params: Seq[(String, String)] = Nil, post: Boolean = false,
           headers: Seq[(String, String)] = Nil): Future[JsValue] =
    send(url, params, post, headers).map(_.json.getCheckedJson)

  /**
   * Calls `<portalRestUrl>/<path>` (see `send`). A failed HTTP status, a reply that is not JSON or an ArcGIS REST error
   * fails with `PortalException`.
   */
  def portal(path: String, params: Seq[(String, String)], post: Boolean = false,
             headers: Seq[(String, String)] = Nil): Future[JsValue] =
    send(s"$portalRestUrl/$path", params, post, headers).map { resp =>
      if (resp.status != 200) throw PortalException(s"Portal request $path failed with HTTP status ${resp.status}")
      val json = Try(resp.json).getOrElse(throw PortalException(s"Portal request $path did not answer JSON"))
      try json.getCheckedJson
      catch { case e: WorkflowException => throw new PortalException(e.getMessage, details = e.details) }
    }
}
