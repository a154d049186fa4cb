package esri.workflow.webrequest

import esri.workflow.WithApp
import esri.workflow.WorkflowConstants.{Tables, schemaBaseName}
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.models.portal.{OrgInfo, User}
import play.api.libs.json._
import standin.{FeatureServiceArea, Req, Resp}

import java.nio.charset.StandardCharsets.UTF_8
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Workflow item `wrItem` with job1 on diagram d1 (step1 "Get token"), user ann, and a target route on the host
 * stand-in, under its server so that a federated token applies.
 */
trait WebRequestFixture extends WithApp {
  override def settings: Map[String, Any] = Map("wmx.webRequestAllowLocal" -> true)

  val itemId = "wrItem"
  val service = s"${schemaBaseName}_$itemId"
  lazy val area: FeatureServiceArea = {
    features.createSchemaService(itemId)
    features.add(service, Tables.jobs, Json.obj("attributes" ->
      Json.obj("job_id" -> "job1", "job_name" -> "Job one", "diagram" -> "d1", "diagram_version" -> 1)))
    features.add(service, Tables.diagrams, diagramRow("d1", steps = Json.arr(Json.obj("id" -> "step1", "name" -> "Get token",
      "action" -> Json.obj("actionType" -> "WebRequest"), "paths" -> Json.arr()))))
    features
  }
  lazy val token: String = host.issueToken("ann")
  implicit lazy val ctx: RequestContext = { area; RequestContext(token, itemId, "org1") }
  lazy val orgInfo: OrgInfo = OrgInfo(token, User("ann"), "org1")

  /** The requests the target received. */
  val received = new ConcurrentLinkedQueue[Req]()

  /**
   * The target: answers, with the HTTP status of its `status` parameter (200 without), what it received; under
   * `.../digest` it first asks for digest credentials.
   */
  lazy val targetUrl: String = {
    host.route("*", "/server/rest/target.*") { req =>
      if (req.path.endsWith("/digest") && !req.headers.contains("authorization"))
        Resp(401, Array.empty, headers = Seq("WWW-Authenticate" -> """Digest realm="r", nonce="n1", qop="auth""""))
      else {
        received.add(req)
        Resp.json(Json.obj("method" -> req.method, "path" -> req.path, "params" -> req.params, "headers" -> req.headers,
          "body" -> new String(req.body, UTF_8)), req.param("status").fold(200)(_.toInt))
      }
    }
    s"${host.serverUrl}/rest/target"
  }
}
