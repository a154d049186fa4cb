/*
 * Runs a job's configured web request and, when the request is async and the organization has an
 * advanced license, evaluates the retry settings' Arcade end expression against each response to
 * decide whether to send it again. initiate sends the first request and either finishes at once or
 * returns a status with a wait. onSubmitted then starts check-status messages at count 1. Each
 * onCheckStatus sends the request again, deletes the previous attempt's attachment and either
 * schedules the next message or finishes. onComplete turns the final response into step success or
 * failure.
 */
package esri.workflow.models.steps

import java.util.concurrent.TimeUnit

import esri.workflow.exceptions._
import esri.workflow.models._
import esri.workflow.models.arcade.{ArcadeParseMode, ArcadeParser}
import esri.workflow.models.da.DataStoreJob
import esri.workflow.models.rest.{WebRequest, WebRequestResponse, WebRequestResponseInternal, WebRequestRetrySettings}
import esri.workflow.WorkflowConstants
import esri.workflow.da.featureLayer.{RequestContext, RequestContextUnknownSchema}
import esri.workflow.da.JobsDB
import esri.workflow.models.steps.AsyncStepActor.AsyncStepInternalResults
import esri.workflow.utils.distributed.TimerService
import esri.workflow.utils.{JobProgressRecordUtils, LicensingUtils, PortalTokenHelper, WorkflowBuildInfo}
import org.apache.pekko.actor.{ActorRef, Timers}
import play.api.Logger
import play.api.libs.json.Format

import javax.inject.Inject
import scala.concurrent.{ExecutionContext, Future}
import scala.concurrent.duration.FiniteDuration
import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder

/**
 * Final outcome passed to onComplete; tooManyRetries is true only when the retry limit was reached
 * without the end expression finishing the request.
 */
case class WebRequestFinished(response: WebRequestResponse, tooManyRetries: Boolean)
object WebRequestFinished {
  implicit val format : Format[WebRequestFinished] = Jsonx.formatCaseClass[WebRequestFinished]
}

/**
 * Pending state between attempts: the attachment id found in the last response's outputs, so the
 * next check can delete it.
 */
case class WebRequestStatus(attachmentId: Option[String])
object WebRequestStatus {
  implicit val format : Format[WebRequestStatus] = Jsonx.formatCaseClass[WebRequestStatus]
}

//noinspection TypeAnnotation
object WebRequestStep {
  /**
   * Check-status payload before the sending actor is known; withSender copies every field into the
   * private with-sender form, which is the only form onCheckStatus accepts.
   */
  final private[steps] case class WebRequestCheckStatusMessageNoSender(stepExecutionInfo: StepExecutionInfo, requestCount: Int,
                                                                  maxRetryCount: Int, attachmentId: Option[String], args: WebRequest,
                                                                  waitDuration: FiniteDuration) extends CheckStatusMessageArgs[WebRequest] {
    override def withSender(originalSender: ActorRef): CheckStatusMessageArgsWithSender[WebRequest] =
      WebRequestCheckStatusMessageArgsWithSender(stepExecutionInfo, requestCount, maxRetryCount, attachmentId, args, waitDuration, originalSender)
  }
  final private case class WebRequestCheckStatusMessageArgsWithSender(stepExecutionInfo: StepExecutionInfo, requestCount: Int,
                                                                  maxRetryCount: Int, attachmentId: Option[String], args: WebRequest,
                                                                  waitDuration: FiniteDuration, originalSender: ActorRef) extends CheckStatusMessageArgsWithSender[WebRequest]
}

//noinspection TypeAnnotation
class WebRequestStep @Inject() (webRequestManager: WebRequestManager, arcadeParser: ArcadeParser, licensingUtils: LicensingUtils,
                                      protected val jobsDB: JobsDB, protected val portalTokenHelper: PortalTokenHelper,
                               protected val timerService: TimerService, protected val jobProgressRecordUtils: JobProgressRecordUtils,
                               protected val buildInfo : WorkflowBuildInfo, protected val logWriter : LogWriter) extends AsyncStepActor[WebRequest, WebRequestStatus, WebRequestFinished]("WebRequest", true, true) with Timers {
  /**
   * The actor's dispatcher runs all the Future maps and for-comprehensions below.
   */
  implicit private val executionContext : ExecutionContext = this.context.dispatcher
  override protected val logger: Logger = Logger(this.getClass)

  /**
   * A request that is not finished yields Left with its attachment id and the clamped retry wait.
   * A finished one yields Right with tooManyRetries false. Non-async requests, or any request when
   * no advanced license is present, always take the Right branch because doRequest reports them
   * finished.
   */
  override protected def initiate(stepExecutionInfo: StepExecutionInfo, args: WebRequest): Future[AsyncStepInternalResults[WebRequest, WebRequestStatus, WebRequestFinished]] = {
    this.doRequest(args, stepExecutionInfo).map(response => {
      val (stepFinished, resp) = response
      if (!stepFinished) {
        val attachmentId = this.getAttachmentIdFromResponse(resp)
        val (seconds, _) = this.getRetrySettings(args.retrySettings)
        AsyncStepInternalResults[WebRequest,WebRequestStatus,WebRequestFinished](stepExecutionInfo, Left((WebRequestStatus(attachmentId), FiniteDuration(seconds, TimeUnit.SECONDS))), args)
      }
      else {
        AsyncStepInternalResults[WebRequest,WebRequestStatus,WebRequestFinished](stepExecutionInfo, Right(WebRequestFinished(resp, tooManyRetries = false)), args)
      }
    })
  }

  /**
   * The retry count starts at 1 here because initiate already sent one request; the wait comes
   * from the clamped retry settings.
   */
  override protected def onSubmitted(stepExecutionInfo: StepExecutionInfo, args: WebRequest, status: WebRequestStatus): (String, Option[String], CheckStatusMessageArgs[WebRequest]) = {
    val (seconds, maxRetryCount) = this.getRetrySettings(args.retrySettings)
    (WorkflowConstants.StepTypes.WebRequest, None,
      WebRequestStep.WebRequestCheckStatusMessageNoSender(stepExecutionInfo, 1, maxRetryCount, status.attachmentId, args, FiniteDuration(seconds, TimeUnit.SECONDS)))
  }

  /**
   * With maxRetryCount 10, messages carry counts 1 through 10. The one carrying 10 computes 11,
   * which exceeds the limit, so it finishes with tooManyRetries if the request is still
   * unfinished. A maxRetryCount of 1 or less finishes after the first check.
   */
  override protected def onCheckStatus(msg: CheckStatusMessageArgsWithSender[WebRequest]): Future[Either[(String, CheckStatusMessageArgs[WebRequest]), WebRequestFinished]] = {
    msg match {
      case WebRequestStep.WebRequestCheckStatusMessageArgsWithSender(stepExecutionInfo, requestCount, maxRetryCount, attachmentIdToDelete, args, waitDuration, originalSender) => {
        for {
          (stepFinished, resp) <- this.doRequest(args, stepExecutionInfo)
          attachmentId = this.getAttachmentIdFromResponse(resp)
          _ = logger.trace(s"WebRequest stepFinished = $stepFinished maxRetries = $maxRetryCount requestCount = $requestCount attachment = $attachmentId waitDuration = $waitDuration")
          // Deletes the attachment produced by the attempt before this one. The recover turns a
          // delete failure into a warning so the retry still proceeds.
          _ <- attachmentIdToDelete.map(aid => {
            logger.trace(s"Deleting attachment $aid for web request's previous attempt in job ${stepExecutionInfo.jobId}")
            this.jobsDB.deleteAttachment(stepExecutionInfo.jobId, aid)(stepExecutionInfo.asContext)
          }).getOrElse(Future.successful(())).recover {
            case ex : Throwable => {
              val msg = "Unable to clean up attachment from previous Send Web Request retry attempt"
              logger.warn(msg, ex)
              this.logWriter.logWarn(msg, ex, stepExecutionInfo.asLogDetails)(RequestContext.ctxToCtxUnknownSchema(stepExecutionInfo.asContext))
            }
          }
          newRequestCount = requestCount + 1
          result <- {
            if (!stepFinished && newRequestCount <= maxRetryCount) {
              // The next message carries the StepExecutionInfo returned by getLongLivedToken
              // rather than the current one, along with the new attachment id and the unchanged
              // wait.
              this.getLongLivedToken(stepExecutionInfo)
                .map(newSei => Left((WorkflowConstants.StepTypes.WebRequest, WebRequestStep.WebRequestCheckStatusMessageNoSender(newSei, newRequestCount, maxRetryCount, attachmentId, args, waitDuration))))
            }
            else {
              // Reached either because the end expression finished the request or because the
              // count passed the limit; !stepFinished tells these two cases apart.
              Future.successful(Right(WebRequestFinished(resp, tooManyRetries = !stepFinished)))
            }
          }
        } yield {
          result
        }
      }
      // This throws directly instead of returning a failed Future.
      case _ => throw new WorkflowInternalException(s"Mismatched message: WebRequestStep received msg ${msg.getClass.getName}")
    }
  }

  /**
   * Only the retry flag and the status code are checked; outputs are returned in every case. For
   * example, a limit-reached 200 response fails the step, 204 succeeds and 302 fails.
   */
  override protected def onComplete(stepExecutionInfo: StepExecutionInfo, args: WebRequest, finished: WebRequestFinished): Future[(Boolean, Option[StepOutputs])] = {
    implicit val ctx : RequestContextUnknownSchema = RequestContext.ctxToCtxUnknownSchema(stepExecutionInfo.asContext)
    val logDetails = LogDetails(Some(stepExecutionInfo.jobId), Some(stepExecutionInfo.stepId))
    if (finished.tooManyRetries) {
      val msg = s"Reached maximum retries for web request"
      logger.warn(msg)
      this.logWriter.logWarn(msg, logDetails)
      Future.successful((false, finished.response.outputs))
    }
    else if (finished.response.status >= 200 && finished.response.status < 300) {
      Future.successful((true, finished.response.outputs))
    }
    else {
      val msg = s"Web request returned error status ${finished.response.status}"
      logger.warn(msg)
      this.logWriter.logWarn(msg, logDetails)
      Future.successful((false, finished.response.outputs))
    }
  }

  /**
   * The details string is not used. The count restarts at 1 with no attachment, so the first
   * rebuilt check has nothing to delete.
   */
  override protected def rebuildCheckStatusMessage(stepExecutionInfo: StepExecutionInfo, details: String, args: WebRequest): Future[(String, CheckStatusMessageArgs[WebRequest])] = {
    val (seconds, maxRetryCount) = this.getRetrySettings(args.retrySettings)
    Future.successful((WorkflowConstants.StepTypes.WebRequest, WebRequestStep.WebRequestCheckStatusMessageNoSender(stepExecutionInfo,
      requestCount = 1, maxRetryCount, attachmentId = None, args, FiniteDuration(seconds, TimeUnit.SECONDS))))
  }

  /**
   * Missing settings default to 60 seconds and 10 retries; waits under 5 seconds are raised to 5
   * and counts over 1000 are cut to 1000. For example, (2, 5000) becomes (5, 1000). Counts of zero
   * or below are passed through unchanged.
   */
  private def getRetrySettings(retrySettings : Option[WebRequestRetrySettings]) : (Long, Int) = {
    val (seconds, maxRetryCount) = retrySettings.map(rs => (rs.retrySeconds, rs.maxRetryCount)).getOrElse((60L, 10))
    (if (seconds < 5) 5 else seconds, if (maxRetryCount > 1000) 1000 else maxRetryCount)
  }

  /**
   * The license check and job load run before the request itself; the loaded job is reused when
   * evaluating the end expression. Async requests without retry settings count as finished.
   */
  private def doRequest(args : WebRequest, stepExecutionInfo: StepExecutionInfo): Future[(Boolean, WebRequestResponse)] = {
    implicit val ctx : RequestContext = stepExecutionInfo.asContext
    for {
      hasAdvLicense <- this.licensingUtils.hasAdvancedLicense(RequestContext.ctxToCtxUnknownSchema(ctx))
      job <- this.jobsDB.getJob(stepExecutionInfo.jobId)
      resp <- this.doRequestInner(args, stepExecutionInfo, job)
      requestFinished <- {
        if (args.isAsync && hasAdvLicense) {
          // Only evaluate the retry expression if the user has an advanced license and if the request is async
          args.retrySettings.map(rs => this.evaluateRetryExpression(resp, rs.endExpression, stepExecutionInfo, job)).getOrElse(Future.successful(true))
        }
        else {
          Future.successful(true)
        }
      }
    }
    yield (requestFinished, resp.asWebRequestResponse)
  }

  /**
   * Every failure becomes a StepExecutionException with a fixed code after being logged. Cases are
   * matched top to bottom, so an exception caught by an earlier case never reaches
   * WorkflowException or Throwable.
   */
  private def doRequestInner(args : WebRequest, stepExecutionInfo: StepExecutionInfo, job: DataStoreJob)(implicit ctx : RequestContext): Future[WebRequestResponseInternal] = {
    val ctxUnknown = RequestContext.ctxToCtxUnknownSchema(ctx)
    val logDetails = LogDetails(Some(stepExecutionInfo.jobId), Some(stepExecutionInfo.stepId))
    this.webRequestManager.doWebRequestForJob(args, stepExecutionInfo.orgInfo, ctx, job, stepId = Some(stepExecutionInfo.stepId)).recover {
      case ex @ (_ : InvalidArgumentException | _ : IllegalArgumentException) => {
        val msg = "Web request failed"
        logger.error(msg, ex)
        this.logWriter.logWarn(msg, ex, logDetails)(ctxUnknown)
        throw new StepExecutionException("InvalidArguments")
      }
      case ex : TokenGenerationException => {
        val msg = "Token generation request failed"
        logger.error(msg, ex)
        this.logWriter.logWarn(msg, ex, logDetails)(ctxUnknown)
        throw new StepExecutionException("TokenFailure")
      }
      case ex : WorkflowException => {
        val msg = "Web request failed"
        logger.error(msg, ex)
        this.logWriter.logWarn(msg, ex, logDetails)(ctxUnknown)
        throw new StepExecutionException("WebRequestUnableToExecute")
      }
      case ex : Throwable => {
        val msg = "Web request failed"
        logger.error(msg, ex)
        this.logWriter.logWarn(msg, ex, logDetails)(ctxUnknown)
        throw new StepExecutionException("WebRequestUnableToExecute")
      }
    }
  }

  private def evaluateRetryExpression(resp: WebRequestResponseInternal, expression: String, stepExecutionInfo: StepExecutionInfo, job: DataStoreJob): Future[Boolean] = {
    implicit val ctx : RequestContext = stepExecutionInfo.asContext
    for {
      // The diagram version and latest progress give the Arcade evaluation the same job context a
      // step would normally see.
      diagram <- this.jobsDB.getJobDiagram(job.diagram, job.diagramVersion)
      jobProgress <- this.jobsDB.getLatestJobProgress(job.jobId)
    } yield {
      // $statusCode is added last, so it replaces any response value with that name. For example,
      // the expression $statusCode == 200 on a 202 response evaluates to false, and the request is
      // retried.
      val addedContexts = resp.expressionValues.getOrElse(Map()) + ("$statusCode" -> resp.status)
      logger.trace(s"Evaluating arcade expression $expression with $addedContexts")
      try {
        this.arcadeParser.evaluate(ctx, stepExecutionInfo.orgInfo.user, Some(job), jobProgress, Some(stepExecutionInfo.stepId),
          Some(diagram), addContexts = addedContexts, expression, ArcadeParseMode.Standard, compactResult = false) match {
          case true => {
            logger.trace(s"Arcade expression $expression evaluated as true")
            true
          }
          case false => {
            logger.trace(s"Arcade expression $expression evaluated as false")
            false
          }
          // A non-boolean result throws inside the try, so the catch below also handles it and the
          // method returns false.
          case x => {
            val msg = if (x != null && x.getClass != null) s"Retry expression did not return a boolean. Instead returned a(n) ${x.getClass.getTypeName}" else
              s"Retry expression did not return a boolean. Instead returned $x"
            logger.warn(msg)
            this.logWriter.logWarn(msg, stepExecutionInfo.asLogDetails)(RequestContext.ctxToCtxUnknownSchema(ctx))
            throw new WorkflowInternalException("Invalid retry expression value type")
          }
        }
      }
      catch {
        // Any evaluation error counts as not finished, so the request is retried until the limit.
        // The log writer records only the variable names, while the local logger gets the full
        // values.
        case ex: Throwable => {
          logger.warn(s"Unable to evaluate web request retry expression $expression with variables $addedContexts", ex)
          this.logWriter.logWarn(s"Unable to evaluate web request retry expression $expression with variables ${addedContexts.keys}", ex, stepExecutionInfo.asLogDetails)(RequestContext.ctxToCtxUnknownSchema(ctx))
          false
        }
      }
    }
  }

  /**
   * Returns the value of the first output whose name contains the attachment key. It returns None
   * when the response has no outputs, no match is found or the match has no value.
   */
  private def getAttachmentIdFromResponse(resp: WebRequestResponse): Option[String] = {
    resp.outputs.flatMap(_.outputs.flatMap {
      _.find { p =>
        p.name.contains(WorkflowConstants.OutputValueKeys.attachmentKeyName)
      }
    }).flatMap(_.value)
  }


}
