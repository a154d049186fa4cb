/*
 * Runs two step actors with online mode on and checks the order of replies. Each one first reports
 * running, then fails with the StepNotSupportedOnline code.
 */
package esri.workflow.steps

import esri.workflow.WithApp
import esri.workflow.models.portal.{OrgInfo, User}
import esri.workflow.models.steps.{StepErrorMessage, StepExecuteMessage, StepRunningMessage}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.Json

class OnlineStepTest extends WithApp {
  override def settings: Map[String, Any] = Map("wmx.isOnline" -> true)

  @Test def stepNotSupportedOnlineIsRefusedAfterItRuns(): Unit = {
    val probe = new Probe(app.actorSystem)
    val info = stepInfo(OrgInfo(host.issueToken("alice"), User("alice"), "org1"), "item1", "job1")
    val args = Json.obj("isAsync" -> true, "selectedConflictDetectionMethod" -> "byObject", "abortOnConflict" -> false,
      "postVersions" -> true, "runAsDifferentUser" -> false)
    // The probe is the sender, so every reply of the step actor lands in its queue in order.
    actor("ReconcileAndPost").tell(StepExecuteMessage(info, Some(args)), probe.ref)
    val running = probe.expect[StepRunningMessage]
    // The expected error reuses the info from the running message rather than the info that was
    // sent, whereas the ClaimVersion test below expects the info exactly as sent.
    assertEquals(StepErrorMessage(running.stepExecutionInfo, "StepNotSupportedOnline"), probe.expect[StepErrorMessage])
  }

  @Test def claimVersionIsRefusedOnline(): Unit = {
    val probe = new Probe(app.actorSystem)
    val info = stepInfo(OrgInfo(host.issueToken("alice"), User("alice"), "org1"), "item1", "job1")
    actor("ClaimVersion").tell(StepExecuteMessage(info, None), probe.ref)
    probe.expect[StepRunningMessage]
    assertEquals(StepErrorMessage(info, "StepNotSupportedOnline"), probe.expect[StepErrorMessage])
  }
}
