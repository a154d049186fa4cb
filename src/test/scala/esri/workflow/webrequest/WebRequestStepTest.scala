/*
 * Runs the WebRequest step actor on a WebRequest serialized to JSON and checks the single answer
 * it gives after StepRunningMessage. A request that returns a success status finishes the step as
 * success, a 500 finishes it as failed with no outputs, and argument, token and connection
 * failures answer with error codes. An async request with retry settings is sent once, and no
 * retry timer is left behind.
 */
package esri.workflow.webrequest

import esri.workflow.models.rest.{KeyValues, RequestAuth, RequestAuthType, RequestType, WebRequest, WebRequestRetrySettings}
import esri.workflow.models.steps._
import esri.workflow.steps.Probe
import esri.workflow.utils.distributed.TimerService
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.{JsObject, Json}

class WebRequestStepTest extends WebRequestFixture {
  private lazy val step = actor("WebRequest")
  /**
   * Touching area first creates the job and its diagram before stepInfo reads them.
   */
  private def info = { area; stepInfo(orgInfo, itemId, "job1") }

  /** Runs the step on `req` and returns its last answer. */
  private def run(req: WebRequest): Any = {
    val probe = new Probe(app.actorSystem)
    step.tell(StepExecuteMessage(info, Some(Json.toJson(req).as[JsObject])), probe.ref)
    probe.expect[StepRunningMessage]
    val last = probe.expect[Any]
    Thread.sleep(200)
    // After the 200 ms wait nothing more may arrive, so a step that answers twice fails the test.
    assertTrue(probe.isEmpty)
    last
  }

  /**
   * The target answers with the HTTP status named in this parameter.
   */
  private def status(code: Int) = WebRequest(RequestType.GET, targetUrl, queryParams = Some(Seq(KeyValues("status", s"$code"))))

  @Test def finishesWithTheStatusOfItsRequest(): Unit = {
    assertEquals(StepReturnValue.STEP_SUCCESS, run(status(201)).asInstanceOf[StepFinishedMessage].returnValue)
    val failed = run(status(500)).asInstanceOf[StepFinishedMessage]
    assertEquals((StepReturnValue.STEP_FAILED, None), (failed.returnValue, failed.stepOutputs))
  }

  /**
   * BearerToken with no credentials gives InvalidArguments. A generated token whose request gets
   * 403 gives TokenFailure. The unreachable port 1 gives WebRequestUnableToExecute.
   */
  @Test def failuresAnswerTheirCodes(): Unit = Seq(
    status(200).copy(authorization = Some(RequestAuth(None, None, RequestAuthType.BearerToken))) -> "InvalidArguments",
    status(200).copy(authorization = Some(RequestAuth(None, None, RequestAuthType.BearerTokenGenerated, Some(status(403).copy(
      outputValues = Some(Seq(KeyValues("token", "$.path")))))))) -> "TokenFailure",
    status(200).copy(baseUrl = "http://127.0.0.1:1/x") -> "WebRequestUnableToExecute"
  ).foreach { case (req, code) => assertEquals(code, run(req).asInstanceOf[StepErrorMessage].messageCode) }

  @Test def withoutTheAdvancedLicenceAnAsyncRequestIsNotRetried(): Unit = {
    val before = { targetUrl; received.size }
    // The retry settings would ask for retries until the status is 200, yet exactly one request
    // must arrive and no timer key may exist for this step.
    val finished = run(status(500).copy(isAsync = true, retrySettings = Some(WebRequestRetrySettings(5, 3, "$statusCode == 200"))))
    assertEquals(StepReturnValue.STEP_FAILED, finished.asInstanceOf[StepFinishedMessage].returnValue)
    assertEquals(before + 1, received.size)
    assertFalse(await(inject[TimerService].containsKey(TimerService.generateTimerKey(info))))
  }
}
