/*
 * Exercises the step runtime through two kinds of step. One is a web request step, run directly or
 * refreshed from stored job-progress details. The other is an asynchronous counting step that is
 * polled on a timer until it finishes or is stopped. Job data and a local HTTP route are created
 * lazily on first use. Each test reads the actor's replies from a Probe in order: running
 * messages, then a finished, error or cancelled message.
 */
package esri.workflow.steps

import esri.workflow.WithApp
import esri.workflow.WorkflowConstants.{Tables, schemaBaseName}
import esri.workflow.da.JobsDB
import esri.workflow.models.LogWriter
import esri.workflow.models.portal.{OrgInfo, User}
import esri.workflow.models.steps.AsyncStepActor.AsyncStepInternalResults
import esri.workflow.models.steps._
import esri.workflow.utils.distributed.TimerService
import esri.workflow.utils.{JobProgressRecordUtils, PortalTokenHelper, WorkflowBuildInfo}
import org.apache.pekko.actor.{ActorRef, Props}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.Json

import java.util.concurrent.atomic.AtomicInteger
import standin.Resp

import scala.concurrent.{Future, Promise}
import scala.concurrent.duration._

/**
 * polls is the number of status checks the counting step needs before it completes.
 */
case class CountArgs(isAsync: Boolean, polls: Int) extends AsyncArgs

/**
 * Check message carrying the count reached so far; withSender pairs it with the actor that must
 * receive the answer.
 */
case class CountCheck(stepExecutionInfo: StepExecutionInfo, count: Int, args: CountArgs) extends CheckStatusMessageArgs[CountArgs] {
  def withSender(originalSender: ActorRef): CountCheckWithSender = CountCheckWithSender(stepExecutionInfo, count, args, originalSender)
}

case class CountCheckWithSender(stepExecutionInfo: StepExecutionInfo, count: Int, args: CountArgs, originalSender: ActorRef)
  extends CheckStatusMessageArgsWithSender[CountArgs] {
  val waitDuration: FiniteDuration = 50.millis
}

/**
 * A service that finishes after `polls` checks, each answered once `gate` is open; the step type is the actor's name.
 * No real step polls more than once against the stand-in.
 */
class CountingStep(stepType: String, polled: AtomicInteger, gate: Future[Unit], protected val portalTokenHelper: PortalTokenHelper,
                   protected val buildInfo: WorkflowBuildInfo, protected val timerService: TimerService,
                   protected val jobsDB: JobsDB, protected val jobProgressRecordUtils: JobProgressRecordUtils,
                   protected val logWriter: LogWriter)
  extends AsyncStepActor[CountArgs, Int, Int](stepType, true, true)(Json.reads[CountArgs]) {
  protected val logger = play.api.Logger(getClass)

  /**
   * Submission succeeds at once with status 0. onSubmitted turns this into the details "0" that
   * the test sees on the second running message.
   */
  protected def initiate(sei: StepExecutionInfo, args: CountArgs) =
    Future.successful(AsyncStepInternalResults[CountArgs, Int, Int](sei, Left((0, 50.millis)), args))

  protected def onSubmitted(sei: StepExecutionInfo, args: CountArgs, status: Int) =
    (stepType, Some(status.toString), CountCheck(sei, status, args))

  /**
   * Each check increments polled, then waits for gate. Below polls it answers Left with the next
   * check; otherwise it answers Right with the final count. With polls 3, checks at counts 0 and 1
   * continue, and the check at count 2 returns 3, so polled ends at 3.
   */
  protected def onCheckStatus(msg: CheckStatusMessageArgsWithSender[CountArgs]) = msg match {
    case CountCheckWithSender(sei, count, args, _) =>
      polled.incrementAndGet()
      gate.map(_ => if (count + 1 < args.polls) Left((stepType, CountCheck(sei, count + 1, args))) else Right(count + 1))
  }

  /**
   * Completion always succeeds and reports the final count as the default output, e.g. "3".
   */
  protected def onComplete(sei: StepExecutionInfo, args: CountArgs, count: Int) =
    Future.successful((true, Some(StepOutputs(defaultValue = Some(count.toString)))))

  /**
   * Details must be the decimal count, since they are parsed with toInt; a non-numeric string
   * makes the Future fail.
   */
  protected def rebuildCheckStatusMessage(sei: StepExecutionInfo, details: String, args: CountArgs) =
    Future.successful((stepType, CountCheck(sei, details.toInt, args)))
}

class StepRuntimeTest extends WithApp {
  override def settings: Map[String, Any] = Map("wmx.webRequestAllowLocal" -> true)

  private def sei(token: String, jobId: String = "job1") = stepInfo(OrgInfo(token, User("alice"), "org1"), "item1", jobId)

  /**
   * The actor is named after its step type, and Pekko refuses a duplicate name within one actor
   * system, so each test uses its own type.
   */
  private def counting(stepType: String, gate: Future[Unit] = Future.unit): (ActorRef, AtomicInteger) = {
    val polled = new AtomicInteger()
    (app.actorSystem.actorOf(Props(new CountingStep(stepType, polled, gate, inject[PortalTokenHelper], inject[WorkflowBuildInfo],
      inject[TimerService], inject[JobsDB], inject[JobProgressRecordUtils], inject[LogWriter])), stepType), polled)
  }

  /** The workflow item's job store holds jobs job1 and job2 on diagram d1; job2's step1 waits with stored details. */
  private lazy val services: Unit = {
    // The body of this lazy val runs at most once per test instance, on the first test that
    // touches services.
    features.createSchemaService("item1")
    val service = s"${schemaBaseName}_item1"
    Seq("job1", "job2").foreach(id => features.add(service, Tables.jobs, Json.obj("attributes" ->
      Json.obj("job_id" -> id, "job_name" -> id, "diagram" -> "d1", "diagram_version" -> 1))))
    features.add(service, Tables.diagrams, diagramRow("d1"))
    // job2's progress row holds the details "waiting", which the refresh test needs to rebuild the
    // web request's check.
    features.add(service, Tables.jobProgress, Json.obj("attributes" ->
      Json.obj("job_id" -> "job2", "step_id" -> "step1", "step_details" -> Json.obj("details" -> "waiting").toString)))
  }

  /**
   * Each hit on /service increments this counter and returns the new value as "done", so tests can
   * count requests.
   */
  private val requests = new AtomicInteger()
  private lazy val webRequest = {
    // Lazy, so the route is registered once and the same synchronous GET arguments are reused by
    // every test.
    host.route("GET", "/service")(_ => Resp.json(Json.obj("done" -> requests.incrementAndGet())))
    Some(Json.obj("requestType" -> "GET", "baseUrl" -> s"${host.baseUrl}/service", "isAsync" -> false))
  }

  @Test def executeRunsOnALongLivedToken(): Unit = {
    services
    val token = host.issueToken("alice")
    val probe = new Probe(app.actorSystem)
    actor("WebRequest").tell(StepExecuteMessage(sei(token), webRequest), probe.ref)
    val running = probe.expect[StepRunningMessage]
    // The first running message offers no actions.
    assertTrue(running.allowedActions.isEmpty)
    val org = running.stepExecutionInfo.orgInfo
    // The step replaces the caller's token with a newly issued token for the same user and keeps
    // the original as previousToken.
    assertNotEquals(token, org.token)
    assertEquals(Some("alice"), host.userOf(org.token))
    assertEquals(Some(token), org.previousToken)
    assertEquals(StepReturnValue.STEP_SUCCESS, probe.expect[StepFinishedMessage].returnValue)
  }

  @Test def refreshRebuildsALostCheckFromTheStoredDetails(): Unit = {
    services
    val before = requests.get
    val probe = new Probe(app.actorSystem)
    val info = sei(host.issueToken("alice"), "job2")
    actor("WebRequest").tell(StepRefreshMessage(info, webRequest), probe.ref)
    assertTrue(probe.expect[StepRunningMessage].allowedActions.isEmpty)
    assertEquals((info, StepReturnValue.STEP_SUCCESS), {
      val finished = probe.expect[StepFinishedMessage]; (finished.stepExecutionInfo, finished.returnValue)
    })
    // Exactly one request reached the service during the refresh.
    assertEquals(before + 1, requests.get)
  }

  @Test def originalTokenIsKeptWhenNoLongLivedOne(): Unit = {
    val probe = new Probe(app.actorSystem)
    // The host never issued this token, so no exchange happens.
    actor("WebRequest").tell(StepExecuteMessage(sei("not-issued"), webRequest), probe.ref)
    val org = probe.expect[StepRunningMessage].stepExecutionInfo.orgInfo
    assertEquals(("not-issued", None), (org.token, org.previousToken))
  }

  @Test def submittedServiceIsPolledOnATimerUntilComplete(): Unit = {
    val (step, polled) = counting("CountTo3")
    val probe = new Probe(app.actorSystem)
    val info = sei(host.issueToken("alice"))
    step.tell(StepExecuteMessage(info, Some(Json.obj("isAsync" -> true, "polls" -> 3))), probe.ref)
    // Expected order: a running message with no actions, a second one after submission allowing
    // Cancel and Refresh with details "0", a third with no actions, then finished with output "3".
    assertTrue(probe.expect[StepRunningMessage].allowedActions.isEmpty)
    val submitted = probe.expect[StepRunningMessage]
    assertEquals((AllowedAction.ValueSet(AllowedAction.Cancel, AllowedAction.Refresh), Some("0")), (submitted.allowedActions, submitted.details))
    assertTrue(probe.expect[StepRunningMessage].allowedActions.isEmpty)
    val finished = probe.expect[StepFinishedMessage]
    assertEquals((StepReturnValue.STEP_SUCCESS, Some("3")), (finished.returnValue, finished.stepOutputs.flatMap(_.defaultValue)))
    assertEquals(3, polled.get)
    // The timer entry is removed asynchronously after finishing, so the check is retried until the
    // key is gone.
    eventually(!await(inject[TimerService].containsKey(TimerService.generateTimerKey(finished.stepExecutionInfo))))
  }

  @Test def stopRemovesTheTimerAndCancels(): Unit = {
    val gate = Promise[Unit]()
    // The gate stays closed until after the stop, so the first check remains pending; polls
    // Int.MaxValue means the step never finishes on its own.
    val (step, polled) = counting("CountForever", gate.future)
    val probe = new Probe(app.actorSystem)
    val info = sei(host.issueToken("alice"))
    step.tell(StepExecuteMessage(info, Some(Json.obj("isAsync" -> true, "polls" -> Int.MaxValue))), probe.ref)
    probe.expect[StepRunningMessage]
    // The stop is sent with the info from the submitted message, whose token is the exchanged one.
    val longLived = probe.expect[StepRunningMessage].stepExecutionInfo
    eventually(polled.get == 1)
    step.tell(StepStopMessage(longLived), probe.ref)
    assertEquals(StepCancelledMessage(longLived), probe.expect[StepCancelledMessage])
    assertFalse(await(inject[TimerService].containsKey(TimerService.generateTimerKey(longLived))))
    gate.success(()) // the check that was running when the step stopped answers "still running": no check follows
    // 300 ms is six times the 50 ms check wait, which leaves room for a further check to show up
    // in polled if one were scheduled.
    Thread.sleep(300)
    assertEquals(1, polled.get)
    assertTrue(probe.isEmpty)
  }
}
