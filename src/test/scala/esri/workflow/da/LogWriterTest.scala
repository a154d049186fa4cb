/*
 * Checks that LogWriter's logWarn and logError each write one row to the logs table. The message
 * is HTML-encoded, the error's message is appended after a colon, and absent job or step ids are
 * left out. Both methods still complete with Done when the write can't reach a service or its
 * token is refused.
 */
package esri.workflow.da

import esri.workflow.WithApp
import esri.workflow.WorkflowConstants.{Tables, schemaBaseName}
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.exceptions.WorkflowException
import esri.workflow.models.{LogDetails, LogWriter}
import org.apache.pekko.Done
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.Json

class LogWriterTest extends WithApp {
  private lazy val logWriter = inject[LogWriter]

  @Test def logWarnAndLogErrorEachWriteOneEncodedRow(): Unit = {
    features.createSchemaService("logItem")
    implicit val ctx: RequestContext = RequestContext(host.issueToken("logger"), "logItem", "org1")
    // The message contains <, >, ' and ", so the row shows each of their entities.
    assertEquals(Done, await(logWriter.logWarn("<b>it's \"done\"</b>", LogDetails(Some("job1"), Some("step1")))(ctx)))
    assertEquals(Done, await(logWriter.logError("Save failed", new WorkflowException("bad id"), LogDetails(Some("job2")))(ctx)))

    // objectid is dropped because the service assigns it.
    val rows = features.rows(s"${schemaBaseName}_logItem", Tables.logs).map(r => (r \ "attributes").as[play.api.libs.json.JsObject] - "objectid")
    assertEquals(Seq(
      Json.obj("log_level" -> "WARN", "message" -> "&lt;b&gt;it&#x27;s &quot;done&quot;&lt;/b&gt;", "job_id" -> "job1", "step_id" -> "step1"),
      Json.obj("log_level" -> "ERROR", "message" -> "Save failed: bad id", "job_id" -> "job2")), rows)
  }

  @Test def aFailedWriteStillCompletesWithDone(): Unit = {
    // This item has no schema service; the second call also uses a token the host doesn't accept.
    val ctx = RequestContext(host.issueToken("logger"), "itemWithoutService", "org1")
    assertEquals(Done, await(logWriter.logError("lost")(ctx)))
    assertEquals(Done, await(logWriter.logWarn("lost too")(ctx.copy(token = "not-a-token"))))
  }
}
