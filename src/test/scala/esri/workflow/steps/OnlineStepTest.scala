package esri.workflow.steps

import esri.workflow.WithApp
import esri.workflow.models.portal.{OrgInfo, User}
import esri.workflow.models.steps.{StepErrorMessage, StepExecuteMessage, StepExecutionInfo, StepRunningMessage}
import org.apache.pekko.actor.ActorRef
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.inject.BindingKey
import play.api.libs.json.Json

class OnlineStepTest extends WithApp {
  override def settings: Map[String, Any] = Map("wmx.isOnline" -> true)

  @Test def stepNotSupportedOnlineIsRefusedAfterItRuns(): Unit = {
    val step = app.injector.instanceOf(BindingKey(classOf[ActorRef]).qualifiedWith("ReconcileAndPost"))
    val probe = new Probe(app.actorSystem)
    val info = StepExecutionInfo("job1", "step1", OrgInfo(host.issueToken("alice"), User("alice"), "org1"), false, "item1", "org1")
    val args = Json.obj("isAsync" -> true, "selectedConflictDetectionMethod" -> "byObject", "abortOnConflict" -> false,
      "postVersions" -> true, "runAsDifferentUser" -> false)
    step.tell(StepExecuteMessage(info, Some(args)), probe.ref)
    val running = probe.expect[StepRunningMessage]
    assertEquals(StepErrorMessage(running.stepExecutionInfo, "StepNotSupportedOnline"), probe.expect[StepErrorMessage])
  }
}
