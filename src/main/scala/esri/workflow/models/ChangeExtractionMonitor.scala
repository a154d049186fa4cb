/*
 * Polls an extract-changes job over HTTP until it finishes, then hands the outcome to the
 * requesting actor. A caller sends CheckStatus, and the actor fetches the status URL and pipes the
 * parsed response back to itself. From that response it either asks the timer service to resend
 * CheckStatus later, fetches the result URL, or fails. Each message carries its own URL, reply
 * target and request context, so the actor keeps no per-job fields.
 */
package esri.workflow.models

import esri.workflow.WorkflowConstants.Security.xEsriAuthHeader
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.exceptions.{ErrorName, WorkflowDataStoreException}
import esri.workflow.models.ChangeExtractionMonitor._
import esri.workflow.utils.FutureHelpers._
import esri.workflow.utils.JsonHelpers.{FeatureLayerResponseJsonHelpers, JsResultValidator}
import esri.workflow.utils.arcgisClient.ArcGISClient
import esri.workflow.utils.distributed.TimerService
import org.apache.pekko.actor.typed.scaladsl.AbstractBehavior
import org.apache.pekko.actor.typed.{ActorRef, Behavior}
import org.apache.pekko.actor.typed.scaladsl.{ActorContext, Behaviors}
import play.api.Logger
import play.api.libs.json.JsValue

import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success, Try}

/** ChangeExtractionMonitor is responsible to monitor extract changes jobs. */
private[models] class ChangeExtractionMonitor(
  context: ActorContext[ExtractMessage],
  wsClient: ArcGISClient,
  timerService: TimerService,
  logWriter: LogWriter
)(implicit val ec: ExecutionContext) extends AbstractBehavior[ExtractMessage](context) {

  /** Logger */
  private implicit val logger: Logger = Logger(this.getClass)

  /**
   * Returning this after every message keeps one stateless behavior handling checks for any number
   * of jobs at once.
   */
  override def onMessage(msg: ExtractMessage): Behavior[ExtractMessage] = {
    msg match {
      // pipeToSelf turns the future's completion into a message that this actor processes later,
      // instead of running logic on the future's thread.
      case CheckStatus(statusUrl, extractorRef, ctx) =>
        // Check extractChanges job status
        context.pipeToSelf(getStatus(statusUrl, ctx)) {
          case Success(x) =>
            CheckStatusResponse(x, statusUrl, extractorRef, ctx)
          // The cause is logged here with the request context, because the Failed reply that
          // eventually reaches the requester carries none.
          case Failure(e) =>
            val msg = "Failed to check extract changes status"
            logger.error(msg, e)
            logWriter.logError(msg, e)(ctx)
            FailedInternal(extractorRef)
        }

      case CheckStatusResponse(response, statusUrl, extractorRef, ctx) =>
        handleResponse(response, statusUrl, extractorRef, ctx)

      case Result(result, extractorRef) =>
        extractorRef ! ExtractedData(result)

      case FailedInternal(extractorRef) =>
        extractorRef ! Failed()
    }

    this
  }

  private def handleResponse(response: ExtractChangesJobResponse, statusUrl: String, extractorRef: ActorRef[Reply], ctx: RequestContext): Unit = {
    logger.debug(s"Got status response: $response")
    // Matching ignores case, so "executing" or "PENDING" still count as running. Any status other
    // than these three and Completed ends in Failed.
    if (response.status.equalsIgnoreCase("Pending") || response.status.equalsIgnoreCase("InProgress") || response.status.equalsIgnoreCase("Executing")) {
      logger.trace("Extract changes is not complete. Scheduling next check in 10s")

      // The same CheckStatus is resent, so the next poll reuses its URL, requester and context.
      // Try catches a synchronous throw from the timer service and answers with Failed.
      Try(timerService.scheduleExtractChangesStatusCheck(CheckStatus(statusUrl, extractorRef, ctx)))
        .recover {
          case e =>
            val msg = "Failed to schedule status check"
            logger.error(msg, e)
            logWriter.logError(msg, e)(ctx)
            extractorRef ! Failed()
        }
    } else if (response.status.equalsIgnoreCase("Completed")) {
      // Get result and send it back
      logger.trace("Extract changes is complete. Getting result")

      // getResult throws immediately when resultUrl is None. Try keeps that exception out of
      // onMessage, so it ends in the Failure branch.
      context.pipeToSelf(Try(getResult(response.resultUrl, ctx)).tryToFuture) {
        case Success(result) =>
          Result(result, extractorRef)
        case Failure(e) =>
          val msg = s"Failed to get extract changes result. Response: $response"
          logger.error(msg, e)
          logWriter.logError(msg, e)(ctx)
          FailedInternal(extractorRef)
      }
    } else {
      logger.warn(s"Unexpected status detected in extract changes job: $response")
      extractorRef ! Failed()
    }
  }

  /**
   * Sends the request's token as a Bearer value in the auth header and asks for f=json. Resolving
   * the URL through the client is itself a Future, hence the flatMap.
   */
  private def getDataWithToken(url: String, ctx: RequestContext): Future[JsValue] = {
    wsClient.url(url).flatMap {
      _.addHttpHeaders(xEsriAuthHeader -> s"Bearer ${ctx.token}")
        .withQueryStringParameters("f" -> "json")
        .get()
        .map{ _.json.getCheckedJson(logger) }
    }
  }

  /**
   * A failure anywhere in this Future, including JSON that does not validate, becomes
   * FailedInternal in the CheckStatus branch.
   */
  private def getStatus(statusUrl: String, ctx: RequestContext): Future[ExtractChangesJobResponse] = {
    logger.trace(s"Getting extractChanges status from $statusUrl")

    getDataWithToken(statusUrl, ctx).map { j =>
      logger.trace(s"extractChanges status result: $j")
      j.validate[ExtractChangesJobResponse].handleJsError
    }
  }

  private def getResult(resultUrl: Option[String], ctx: RequestContext): Future[JsValue] = {
    resultUrl match {
      case Some(resultUrl) => getDataWithToken(resultUrl, ctx)
      case _ =>
        val msg = s"Failed to get extract changes result. resultUrl is missing from extractChanges result"
        logger.error(msg)
        logWriter.logError(msg)(ctx)
        throw WorkflowDataStoreException.fromName(ErrorName.ExtractChangesFailedToGetResultUrl)
    }
  }
}

object ChangeExtractionMonitor {

  // Actor protocol
  sealed trait ExtractMessage { val extractorRef: ActorRef[Reply] }
  // Incoming
  final case class CheckStatus(statusUrl: String, extractorRef: ActorRef[Reply], ctx: RequestContext) extends ExtractMessage
  /**
   * Only this actor builds these private messages from piped futures, so outside callers can send
   * nothing but CheckStatus.
   */
  private final case class CheckStatusResponse(response: ExtractChangesJobResponse, statusUrl: String, extractorRef: ActorRef[Reply], ctx: RequestContext) extends ExtractMessage
  private final case class FailedInternal(extractorRef: ActorRef[Reply]) extends ExtractMessage
  private final case class Result(result: JsValue, extractorRef: ActorRef[Reply]) extends ExtractMessage
  // Outgoing
  sealed trait Reply
  final case class ExtractedData(data: JsValue) extends Reply
  final case class Failed() extends Reply

  /**
   * Behaviors.setup gives each spawned actor its own ActorContext.
   */
  def apply(wsClient: ArcGISClient, timerService: TimerService, logWriter: LogWriter)(implicit ec: ExecutionContext): Behavior[ExtractMessage] =
    Behaviors.setup(context => new ChangeExtractionMonitor(context, wsClient, timerService, logWriter))
}
