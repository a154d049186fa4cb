/*
 * Asks the jobChecker actor with CheckJobStatus about jobs that the test host moves through a
 * given sequence of statuses. The actor should answer true once a job reaches Completed, and false
 * for CompletedWithErrors, for a rejected token or for an unknown job URL.
 */
package esri.workflow.da

import esri.workflow.WithApp
import esri.workflow.WorkflowConstants.schemaBaseName
import esri.workflow.actors.JobChecker.CheckJobStatus
import esri.workflow.da.featureLayer.RequestContext
import org.apache.pekko.pattern.ask
import org.apache.pekko.util.Timeout
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.concurrent.duration._

class FeatureLayerJobCheckerTest extends WithApp {
  private lazy val checker = actor("jobChecker")
  /**
   * Creates the schema service once, on first use, and returns its name.
   */
  private lazy val service = { features.createSchemaService("checkItem"); s"${schemaBaseName}_checkItem" }
  private def ctx = RequestContext(host.issueToken("checker"), "checkItem", "org1")

  /**
   * The 20 second ask timeout stays below await's 30 seconds, so a missing answer shows up as the
   * ask's timeout.
   */
  private def check(url: String, c: RequestContext = ctx): Any = await(checker.ask(CheckJobStatus(url, c))(Timeout(20.seconds)))

  @Test def pollsUntilTheJobCompletes(): Unit =
    assertEquals(true, check(features.startJob(service, "Pending", "InProgress", "ExportingData", "Completed")))

  @Test def twoCallersOfOneJobAreBothAnswered(): Unit = {
    val url = features.startJob(service, "Pending", "Pending", "Pending", "Pending", "Completed")
    // Both asks for the same URL are sent before either is awaited, and each must be answered
    // true.
    assertEquals(Seq(true, true), Seq.fill(2)(checker.ask(CheckJobStatus(url, ctx))(Timeout(20.seconds))).map(await(_)))
  }

  @Test def aFailedJobAnswersFalse(): Unit =
    assertEquals(false, check(features.startJob(service, "Pending", "CompletedWithErrors")))

  @Test def anErrorAnswersFalse(): Unit = {
    assertEquals(false, check(features.startJob(service, "Completed"), ctx.copy(token = "expired")))
    assertEquals(false, check(s"${host.serverUrl}/rest/services/Hosted/$service/FeatureServer/jobs/unknown"))
  }
}
