// Stand-in for the portal, its hosting server and the services the project's clients call: one small in-memory HTTP
// server over the JDK's com.sun.net.httpserver, bound to 127.0.0.1 on a free port. It keeps what it is sent and answers
// from that state. Each area (portal, feature services, ...) registers its own routes from its own file.
package standin

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import play.api.libs.json._

import java.net.{InetSocketAddress, URLDecoder}
import java.nio.charset.StandardCharsets.UTF_8
import java.util.UUID
import java.util.concurrent.Executors
import scala.collection.concurrent.TrieMap
import scala.collection.mutable
import scala.jdk.CollectionConverters._
import scala.util.matching.Regex

/** One request: query and form parameters merged, header names in lower case, the groups its route captured. */
case class Req(method: String, path: String, params: Map[String, String], headers: Map[String, String],
               body: Array[Byte], groups: List[String]) {
  def param(name: String): Option[String] = params.get(name)
  def jsonParam(name: String): Option[JsValue] = params.get(name).map(Json.parse)
  /** The non-empty items of a comma-separated parameter. */
  def list(name: String): Seq[String] = param(name).toSeq.flatMap(_.split(',')).map(_.trim).filter(_.nonEmpty)

  /** The token: the `token` parameter, else a `Bearer` value of `X-Esri-Authorization` or `Authorization`. */
  def token: Option[String] = param("token").orElse(
    Seq("x-esri-authorization", "authorization").flatMap(headers.get).collectFirst {
      case h if h.startsWith("Bearer ") => h.stripPrefix("Bearer ").trim
    })
}

case class Resp(status: Int, body: Array[Byte], contentType: String = "application/json",
                headers: Seq[(String, String)] = Nil)

object Resp {
  def json(js: JsValue, status: Int = 200): Resp = Resp(status, Json.stringify(js).getBytes(UTF_8))

  /** A success answer with `fields`. */
  def ok(fields: (String, Json.JsValueWrapper)*): Resp = json(Json.obj("success" -> true) ++ Json.obj(fields: _*))

  /** An ArcGIS REST error: HTTP 200 carrying an `error` object, as the REST API answers. */
  def error(code: Int, message: String, details: Seq[String] = Nil): Resp =
    json(Json.obj("error" -> Json.obj("code" -> code, "message" -> message, "details" -> details)))

  val notFound: Resp = error(404, "Not found")
  val invalidToken: Resp = error(498, "Invalid token.")
}

/** Async jobs of an area: a job's status is InProgress for half a second, then Completed with the job's result. */
class TimedJobs {
  private val jobs = TrieMap[String, (Long, JsObject)]()

  def start(id: String, result: JsObject): Unit = jobs.put(id, (System.currentTimeMillis() + 500, result))

  def status(id: String): Resp = jobs.get(id).map { case (doneAt, result) =>
    val now = System.currentTimeMillis()
    Resp.json(Json.obj("submissionTime" -> (doneAt - 500), "lastUpdatedTime" -> math.min(now, doneAt)) ++
      (if (now < doneAt) Json.obj("status" -> "InProgress") else result + ("status" -> JsString("Completed"))))
  }.getOrElse(Resp.notFound)
}

class HostStandIn {
  private val server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
  private val routes = mutable.ArrayBuffer[(String, Regex, Req => Resp)]()

  /** Tokens handed out, with the user each belongs to. */
  private val tokens = TrieMap[String, String]()

  def issueToken(username: String): String = {
    val token = HostStandIn.newId()
    tokens.put(token, username)
    token
  }

  def userOf(token: String): Option[String] = tokens.get(token)

  /** Runs `handler` with the user of the request's token, or answers that the token is invalid. */
  def withUser(req: Req)(handler: String => Resp): Resp =
    req.token.flatMap(userOf).map(handler).getOrElse(Resp.invalidToken)

  /** Registers a handler for `method` ("*" for any) and a path pattern matched whole; its groups reach the handler. */
  def route(method: String, pattern: String)(handler: Req => Resp): Unit =
    synchronized(routes += ((method, pattern.r, handler)))

  def port: Int = server.getAddress.getPort
  def baseUrl: String = s"http://127.0.0.1:$port"
  def portalUrl: String = s"$baseUrl/portal"
  def serverUrl: String = s"$baseUrl/server"
  def serviceUrl(service: String): String = s"$serverUrl/rest/services/Hosted/$service/FeatureServer"

  // The areas, each in its own file, register their routes here (no two areas' paths overlap); the ones other areas
  // and tests reach are named.
  val portal = new PortalArea(this)
  val features = new FeatureServiceArea(this)
  val admin = new ServerAdminArea(this)
  val versions = new VersionManagementArea(this)
  val tasks = new TaskArea(this)
  val replicas = new ReplicaArea(this)
  val areas: Seq[AnyRef] = Seq(portal, features, admin, versions, tasks, new ExtractChangesArea(this), replicas)

  def start(): this.type = {
    server.createContext("/", (ex: HttpExchange) => handle(ex))
    server.setExecutor(executor)
    server.start()
    this
  }

  private lazy val executor = Executors.newCachedThreadPool()

  def stop(): Unit = {
    server.stop(0)
    executor.shutdown()
  }

  private def decode(s: String): Map[String, String] =
    Option(s).filter(_.nonEmpty).toSeq.flatMap(_.split("&")).map { kv =>
      val i = kv.indexOf('=')
      if (i < 0) URLDecoder.decode(kv, UTF_8) -> ""
      else URLDecoder.decode(kv.substring(0, i), UTF_8) -> URLDecoder.decode(kv.substring(i + 1), UTF_8)
    }.toMap

  private def handle(ex: HttpExchange): Unit = {
    val resp = try {
      val body = ex.getRequestBody.readAllBytes()
      val headers = ex.getRequestHeaders.asScala.map { case (k, v) => k.toLowerCase -> v.get(0) }.toMap
      val form = if (headers.get("content-type").exists(_.startsWith("application/x-www-form-urlencoded")))
        decode(new String(body, UTF_8)) else Map.empty[String, String]
      val path = ex.getRequestURI.getPath
      val method = ex.getRequestMethod
      val matched = synchronized(routes.toList).iterator.map { case (m, pattern, handler) =>
        (m, pattern.unapplySeq(path), handler)
      }.collectFirst { case (m, Some(groups), handler) if m == "*" || m == method => (groups, handler) }
      matched match {
        case Some((groups, handler)) =>
          handler(Req(method, path, decode(ex.getRequestURI.getRawQuery) ++ form, headers, body, groups))
        case None => Resp(404, s"No route for $method $path".getBytes(UTF_8), "text/plain")
      }
    } catch {
      case e: Throwable => Resp(500, String.valueOf(e).getBytes(UTF_8), "text/plain")
    }
    resp.headers.foreach { case (k, v) => ex.getResponseHeaders.add(k, v) }
    ex.getResponseHeaders.set("Content-Type", resp.contentType)
    ex.sendResponseHeaders(resp.status, if (resp.body.isEmpty) -1 else resp.body.length)
    if (resp.body.nonEmpty) ex.getResponseBody.write(resp.body)
    ex.close()
  }
}

object HostStandIn {
  def newId(): String = UUID.randomUUID().toString.replace("-", "")

  /** Runs the stand-in on its own and prints the portal URL to point `wmx.portalUrl` at. */
  def main(args: Array[String]): Unit = {
    val host = new HostStandIn().start()
    println(host.portalUrl)
    Thread.currentThread().join()
  }
}
