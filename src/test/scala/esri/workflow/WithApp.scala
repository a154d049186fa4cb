package esri.workflow

import esri.workflow.actors.NotificationActor.SendNotification
import esri.workflow.models.portal.OrgInfo
import esri.workflow.models.rest.diagram.AbstractCentralizedDataReference
import esri.workflow.models.steps.StepExecutionInfo
import esri.workflow.steps.Probe
import org.apache.pekko.actor.ActorRef
import org.junit.jupiter.api.Assertions.{assertThrows, assertTrue}
import org.junit.jupiter.api.{AfterAll, TestInstance}
import play.api.Application
import play.api.inject.BindingKey
import play.api.inject.guice.GuiceApplicationBuilder
import play.api.libs.json.{JsArray, JsObject, Json}
import standin.{FeatureServiceArea, HostStandIn}

import scala.concurrent.duration._
import scala.concurrent.{Await, Future}
import scala.reflect.ClassTag

/**
 * Starts the host stand-in on a free loopback port, then the application as Play builds it from application.conf,
 * pointed at the stand-in. One of each per test class.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
trait WithApp {
  def settings: Map[String, Any] = Map.empty

  lazy val host: HostStandIn = new HostStandIn().start()
  lazy val app: Application =
    new GuiceApplicationBuilder().configure(settings + ("wmx.portalUrl" -> host.portalUrl)).build()

  def inject[T: ClassTag]: T = app.injector.instanceOf[T]

  def await[T](f: Future[T]): T = Await.result(f, 30.seconds)

  /** Fails unless `f` fails with an E; returns the failure. */
  def fails[E <: Throwable](cls: Class[E])(f: => Future[_]): E = assertThrows(cls, () => { await(f); () })

  /** Waits up to 5 seconds for `cond`. */
  def eventually(cond: => Boolean): Unit = {
    val end = System.currentTimeMillis() + 5000
    while (!cond && System.currentTimeMillis() < end) Thread.sleep(20)
    assertTrue(cond)
  }

  /** An actor the module binds by name. */
  def actor(name: String): ActorRef = app.injector.instanceOf(BindingKey(classOf[ActorRef]).qualifiedWith(name))

  /** A probe that receives the notifications published for the clients. */
  def notifications(): Probe = {
    val probe = new Probe(app.actorSystem)
    app.actorSystem.eventStream.subscribe(probe.ref, classOf[SendNotification])
    probe
  }

  /** The stand-in's feature services. */
  lazy val features: FeatureServiceArea = host.features

  /** A row of the diagrams table: version `version` of the decentralized diagram `id`, starting at step s1. */
  def diagramRow(id: String, version: Int = 1, name: String = "D", steps: JsArray = Json.arr(),
                 dataSources: JsArray = Json.arr()): JsObject =
    Json.obj("attributes" -> Json.obj("diagram_id" -> id, "diagram_name" -> name, "diagram_version" -> version,
      "diagram_details" -> Json.obj("initialStepId" -> "s1", "initialStepName" -> "Start", "steps" -> steps,
        "dataSources" -> dataSources, "annotations" -> Json.arr(), "displayGrid" -> false).toString))

  /** The privileges the creation of a workflow item asks of its user. */
  val creatorPrivileges: Seq[String] = Seq("portal:publisher:publishFeatures", "portal:user:createGroup",
    "portal:user:createItem", "portal:user:shareGroupToOrg", "portal:user:shareToGroup", "portal:user:viewOrgGroups",
    "portal:user:viewOrgItems", "portal:user:viewOrgUsers")

  /** A portal user with password `pw-<name>`; returns a token of theirs. */
  def portalUser(name: String, privileges: Seq[String] = creatorPrivileges): String =
    host.portal.addUser(name, s"pw-$name", privileges)

  /** Step `stepId` of job `jobId` in workflow item `itemId` of the session's org. */
  def stepInfo(org: OrgInfo, itemId: String, jobId: String, stepId: String = "step1",
               cdrs: Seq[AbstractCentralizedDataReference] = Nil): StepExecutionInfo =
    StepExecutionInfo(jobId, stepId, org, cdrs.nonEmpty, itemId, org.userOrgId, centralizedDataReferences = cdrs)

  @AfterAll
  def stopAll(): Unit = {
    app.stop()
    host.stop()
  }
}
