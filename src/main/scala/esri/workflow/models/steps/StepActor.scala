package esri.workflow.models.steps

import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.exceptions.{StepExecutionException, WorkflowException}
import esri.workflow.models.LogWriter
import esri.workflow.models.arcade.{ArcadeParseMode, ArcadeParser}
import esri.workflow.models.da.DataStoreJob
import esri.workflow.models.da.diagram.Diagram
import esri.workflow.models.portal.User
import esri.workflow.models.rest.diagram.AbstractCentralizedDataReference
import esri.workflow.utils.FutureHelpers.FailureWithExecutionInfo
import esri.workflow.utils.LatestJobProgressRecords
import esri.workflow.utils.distributed.TimerService.{HasKey, OriginalSenders, generateTimerKey}
import org.apache.pekko.actor.Actor
import play.api.Logger
import play.api.libs.json.{JsError, JsObject, JsSuccess, Json, Reads}

import scala.reflect.ClassTag

/**
 * With no fields, all instances compare equal and carry nothing beyond their type.
 */
case class StepNotSupportedOnlineException() extends WorkflowException

/**
 * Base of the step actors. `receive` answers a failure piped by `pipeToWithExecutionInfo`, or a
 * `StepExecutionException` or `StepNotSupportedOnlineException` thrown while handling a message, with a
 * `StepErrorMessage` to the sender, then hands every other message to `stepReceive`. Before a status check
 * is scheduled (a submitted service, or a refresh that finds no timer) it keeps the sender, who receives the
 * step's answers, for the timer to attach when the check fires.
 */
abstract class StepActor extends Actor {

  protected val logger: Logger

  protected val logWriter: LogWriter

  /** Message code sent when the step fails without a code of its own. */
  protected val failureMessage: String = "StepFailed"

  def stepReceive: Receive

  override def receive: Receive = answerFailure orElse { case msg =>
    val timerKey = msg match {
      case AsyncStepActor.AsyncStepInternalResults(sei, Left(_), _) => Some(generateTimerKey(sei))
      case HasKey(key, false, _) => Some(key)
      case _ => None
    }
    timerKey.foreach(OriginalSenders(context.system).byKey.put(_, sender()))
    try stepReceive.applyOrElse(msg, unhandled) catch {
      // A step that throws while handling a message answers its sender, as a piped failure is answered.
      case e @ (_: StepExecutionException | _: StepNotSupportedOnlineException) => msg match {
        case p: Product => p.productIterator.collectFirst { case sei: StepExecutionInfo => sei }
          .fold(throw e)(sei => answerFailure(FailureWithExecutionInfo(sei, e)))
        case _ => throw e
      }
    }
  }

  private def answerFailure: Receive = {
    case FailureWithExecutionInfo(sei, cause) =>
      val code = cause match {
        case e: StepExecutionException => e.failureMessage
        case _: StepNotSupportedOnlineException => "StepNotSupportedOnline"
        case _ => failureMessage
      }
      val msg = s"Step ${sei.stepId} of job ${sei.jobId} failed"
      logger.error(msg, cause)
      logWriter.logError(msg, cause, sei.asLogDetails)(sei.asContext)
      sender() ! StepErrorMessage(sei, code)
  }

  /** Reads the step's arguments (missing ones as `{}`); throws `StepExecutionException("InvalidArguments")` if they do not fit. */
  protected def parseArgs[T](jsonArgs: Option[JsObject])(implicit r: Reads[T]): T =
    jsonArgs.getOrElse(Json.obj()).validate[T] match {
      case JsSuccess(args, _) => args
      case JsError(errors) =>
        logger.warn(s"Invalid step arguments: $errors")
        throw StepExecutionException("InvalidArguments")
    }

  /** The centralized data reference `id` of type T among those the step was started with. */
  protected def findCentralizedDataReference[T <: AbstractCentralizedDataReference : ClassTag](
    id: String, sei: StepExecutionInfo): T =
    sei.centralizedDataReferences.collectFirst { case cdr: T if cdr.id == id => cdr }
      .getOrElse(throw StepExecutionException("InvalidDataSources"))

  /** Evaluates `expression` as Arcade for the job; text that yields no value is returned as given. */
  protected def parseArcade(parser: ArcadeParser, expression: String, job: DataStoreJob, diagram: Diagram,
                            jobProgress: LatestJobProgressRecords, user: User)(implicit ctx: RequestContext): String =
    parser.parseStrict(ctx, user, Some(job), jobProgress, diagram = Some(diagram))(expression, ArcadeParseMode.Standard)
      .getOrElse(expression)
}
