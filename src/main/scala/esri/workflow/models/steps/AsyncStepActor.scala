package esri.workflow.models.steps

import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.models.LogWriter
import esri.workflow.da.JobsDB
import esri.workflow.exceptions._
import esri.workflow.models.JobProgressRecord
import esri.workflow.utils.FutureHelpers._
import esri.workflow.utils.distributed.TimerService
import esri.workflow.utils.distributed.TimerService.{HasKey, generateTimerKey}
import esri.workflow.utils.{JobProgressRecordUtils, PortalTokenHelper, WorkflowBuildInfo}
import play.api.libs.json.Reads
import scala.concurrent.{ExecutionContext, Future}
import scala.concurrent.duration.{DurationInt, FiniteDuration}
import scala.util.Try

/**
 * Args types must expose isAsync; the actor itself never reads it.
 */
trait AsyncArgs {
  val isAsync: Boolean
}

object AsyncStepActor {

  /**
   * Private, so only this actor can build this message; it runs after the long-lived token lookup.
   */
  final private case class AsyncStepInternalExecute[A <: AsyncArgs](stepExecutionInfo: StepExecutionInfo,
                                                                    args: A)

  /**
   * Generic message containing service responses sent by asynchronous services
   * @param stepExecutionInfo Current information about the step
   * @param responses Either a type indicating a service is still running along with a time duration
   *                  from now to wait until next being checked, or a type containing results from the service
   */
  final case class AsyncStepInternalResults[A <: AsyncArgs, S, R](stepExecutionInfo: StepExecutionInfo,
                                                                  responses: Either[(S, FiniteDuration), R],
                                                                  args: A)

}

/**
 * Generic actor that handles executing a service
 * @param stepName Name of the step
 * @param supportsOnline Whether or not the step supports running when orgs are in online
 * @param allowCancellation Whether or not cancellation is allowed while the service runs
 * @tparam A Type containing arguments used to determine how to execute the step
 * @tparam S Type containing the service response for when the service is still running
 * @tparam R Type containing the service response for a finished request
 */
abstract class AsyncStepActor[A <: AsyncArgs, S, R](stepName: String,
                                                    supportsOnline: Boolean,
                                                    allowCancellation: Boolean)(implicit val r: Reads[A])
  extends StepActor {

  import AsyncStepActor._

  /**
   * Overrideable execution context
   */
  protected implicit val ec: ExecutionContext = context.dispatcher

  protected val portalTokenHelper: PortalTokenHelper

  protected val buildInfo: WorkflowBuildInfo

  protected val timerService: TimerService

  protected val jobsDB: JobsDB

  protected val jobProgressRecordUtils: JobProgressRecordUtils

  protected val logWriter: LogWriter

  /**
   * Requests new credentials for the step to use. Useful if the step runs longer
   * than the allowed time of the token initially provided.
   * @param stepExecutionInfo Current information about the step
   * @return Information about the step with updated credentials
   */
  protected def getLongLivedToken(stepExecutionInfo: StepExecutionInfo): Future[StepExecutionInfo] = {
    portalTokenHelper.getLongLivedToken(stepExecutionInfo.orgInfo.token).map { longLivedToken =>
      // The original token is kept as previousToken when it is replaced.
      val newOrgInfo = stepExecutionInfo.orgInfo.copy(token = longLivedToken,
                                                       previousToken = Some(stepExecutionInfo.orgInfo.token))
      stepExecutionInfo.copy(orgInfo = newOrgInfo)
    }
    .recover {
      // Any Exception falls back to the unchanged stepExecutionInfo, so the step still runs with
      // the original token.
      case e: Exception =>
        val logMsg = "Unable to get long-lived token. Continuing with original token."
        logger.warn(logMsg, e)
        logWriter.logWarn(logMsg, e, stepExecutionInfo.asLogDetails)(stepExecutionInfo.asContext)
        stepExecutionInfo
    }
  }

  override def stepReceive: Receive = {
    /**
     * Message received from the workflow manager to start executing the step
     */
    case StepExecuteMessage(stepExecutionInfo, jsonArgs, _) =>
      logger.debug(s"$stepName Json args = $jsonArgs")
      val args = parseArgs[A](jsonArgs)
      // sender() is only valid while this message is being handled, so it is captured before any
      // Future callback runs.
      val s = sender()
      // The Future is piped to self with the captured sender, so the next handler's sender() is
      // still the workflow manager and not this actor.
      getLongLivedToken(stepExecutionInfo).map { stepExecutionInfo =>
        AsyncStepInternalExecute(stepExecutionInfo, args)
      }
      .pipeToWithExecutionInfo(stepExecutionInfo)(self, s)

    /**
     * Message received after StepExecuteMessage is processed. Calls initiate to send a request
     * to a service
     */
    case AsyncStepInternalExecute(stepExecutionInfo, args: A) =>
      val s = sender()
      s ! StepRunningMessage(stepExecutionInfo, AllowedAction.ValueSet(), None)

      // This check runs after StepRunningMessage has been sent, so the manager sees the step as
      // running before it gets the error.
      if (buildInfo.isOnline && !supportsOnline) {
        logger.warn(s"$stepName is not supported in online")
        s ! StepErrorMessage(stepExecutionInfo, s"StepNotSupportedOnline")
        throw new Exception
      }
      // Piping to self with s as sender keeps the workflow manager as the sender when
      // AsyncStepInternalResults is handled.
      initiate(stepExecutionInfo, args).pipeToWithExecutionInfo(stepExecutionInfo)(self, s)

    /**
     * Message received after a service has responded. Depending on results, either calls
     * onComplete to finish the step, or onSubmitted and schedules a status check of a
     * long-running request
     */
    case AsyncStepInternalResults(stepExecutionInfo, responses, args: A) =>
      val s = sender()

      responses match {
        /**
         * Service is still running
         */
        case Left((statuses: S, waitDuration: FiniteDuration)) =>
          logger.debug(s"Asynchronous results from $stepName: $statuses")

          val (stepType, details, msg) = onSubmitted(stepExecutionInfo, args, statuses)

          //send StepRunningMessage to workflow manager with necessary data
          val allowedActions = if (allowCancellation)
            AllowedAction.ValueSet(AllowedAction.Cancel, AllowedAction.Refresh)
          else
            AllowedAction.ValueSet(AllowedAction.Refresh)
          s ! StepRunningMessage(stepExecutionInfo, allowedActions, details)

          //start checking the progress of the job on some interval
          val timerKey = generateTimerKey(stepExecutionInfo)
          timerService.scheduleStatusCheck(timerKey, stepType, msg, stepExecutionInfo.asContext, waitDuration)

        /**
         * Service has completed
         */
        case Right(results: R) =>
          logger.trace(s"Synchronous results from $stepName: $results")

          onComplete(stepExecutionInfo, args, results).map {
            case (success, outputs) =>
              //send a message to parent that this step is complete
              val retVal = if (success) StepReturnValue.STEP_SUCCESS else StepReturnValue.STEP_FAILED
              StepFinishedMessage(stepExecutionInfo, retVal, outputs)
          }
          .recover {
            // A StepExecutionException carries its own failure message for the manager; every
            // other error falls back to the generic failureMessage.
            case ex: StepExecutionException =>
              logger.error(ex.getMessage())
              logWriter.logError(ex.getMessage())(
                RequestContext.ctxToCtxUnknownSchema(stepExecutionInfo.asContext))
              StepErrorMessage(stepExecutionInfo, ex.failureMessage)
            case ex: Throwable =>
              val msg = s"Unable to complete $stepName for ${stepExecutionInfo.jobId}"
              logger.error(msg, ex)
              logWriter.logError(msg, ex)(
                RequestContext.ctxToCtxUnknownSchema(stepExecutionInfo.asContext))
              StepErrorMessage(stepExecutionInfo, failureMessage)
          }
          .pipeToWithExecutionInfo(stepExecutionInfo)(s, self)
      }

    /**
     * Message received from onSubmitted to check if a service has finished executing
     * If so, proceeds with onComplete. Otherwise, schedules to check again
     */
    case checkMsg: CheckStatusMessageArgsWithSender[A] =>
      val timerKey = generateTimerKey(checkMsg.stepExecutionInfo)

      val s = checkMsg.originalSender
      // Try catches an exception thrown synchronously by onCheckStatus, so it reaches the recover
      // below like a failed Future.
      Try(onCheckStatus(checkMsg)).tryToFuture.map {
        //service hasn't finished yet
        case Left((stepType, m)) =>
          logger.debug(s"$stepName results have not finished running yet. Checking again in ${checkMsg.waitDuration}")
          // The same timer key and the same wait duration are reused for each later check.
          timerService.scheduleStatusCheck(
            timerKey, stepType, m, checkMsg.stepExecutionInfo.asContext, checkMsg.waitDuration, isRetry = true)

        //service has finished processing
        case Right(results: R) =>
          // An empty action set takes away Cancel and Refresh while onComplete runs.
          s ! StepRunningMessage(checkMsg.stepExecutionInfo, AllowedAction.ValueSet())
          onComplete(checkMsg.stepExecutionInfo, checkMsg.args, results).map {
            case (success, outputs) =>
              val retVal = if (success) StepReturnValue.STEP_SUCCESS else StepReturnValue.STEP_FAILED
              StepFinishedMessage(checkMsg.stepExecutionInfo, retVal, outputs)
          }
          .recover {
            case ex: StepExecutionException =>
              logger.error(ex.getMessage())
              logWriter.logError(ex.getMessage())(
                RequestContext.ctxToCtxUnknownSchema(checkMsg.stepExecutionInfo.asContext))
              StepErrorMessage(checkMsg.stepExecutionInfo, ex.failureMessage)
            case ex: Throwable =>
              val msg = s"Unable to complete $stepName for ${checkMsg.stepExecutionInfo.jobId}"
              logger.error(msg, ex)
              logWriter.logError(msg, ex)(
                RequestContext.ctxToCtxUnknownSchema(checkMsg.stepExecutionInfo.asContext))
              StepErrorMessage(checkMsg.stepExecutionInfo, failureMessage)
          }
          .pipeToWithExecutionInfo(checkMsg.stepExecutionInfo)(s, self)

          // Timer removal is not chained to onComplete; it starts right away, and a failure in it
          // sends its own StepErrorMessage whatever the completion result is.
          Try(timerService.removeTimer(timerKey)).tryToFuture.recover {
            case e: Exception =>
              logger.error(s"Unexpected error while removing check of ${checkMsg.stepExecutionInfo.jobId}", e)
              checkMsg.originalSender ! StepErrorMessage(checkMsg.stepExecutionInfo, failureMessage)
          }
      }.recover {
        // Only Exception is handled here; other Throwables leave the Future failed and send no
        // message.
        case e: Exception =>
          logger.error(s"Unexpected error while checking status of ${checkMsg.stepExecutionInfo.jobId}", e)
          checkMsg.originalSender ! StepErrorMessage(checkMsg.stepExecutionInfo, failureMessage)
      }

    /**
     * Message received from the workflow manager to stop waiting for a service.
     * Necessary clean up is done
     */
    case StepStopMessage(stepExecutionInfo) =>
      val timerKey = generateTimerKey(stepExecutionInfo)
      val s = sender()
      // StepCancelledMessage is sent only after removeTimer has completed.
      timerService.removeTimer(timerKey).map(_ => StepCancelledMessage(stepExecutionInfo))
      .pipeToWithExecutionInfo(stepExecutionInfo)(s, self)

    /**
     * Message received from the workflow manager to refresh a waiting step.
     * Necessary updating is done
     */
    case refreshMessage @ StepRefreshMessage(stepExecutionInfo, _) =>
      val s = sender()

      if (buildInfo.isOnline && !supportsOnline) {
        logger.warn(s"$stepName is not supported in online")
        throw new StepNotSupportedOnlineException
      } else {
        val timerKey = generateTimerKey(stepExecutionInfo)
        // The lookup result is wrapped in HasKey and sent back to self, so the decision is made in
        // a later message and not inside a Future callback.
        timerService.containsKey(timerKey)
          .map(HasKey(timerKey, _, refreshMessage))
          .pipeToWithExecutionInfo(stepExecutionInfo)(self, s)
      }

    /**
     * Message received after checking the timer service for the given step.
     * If the timer was fresh out of checking the service when it went down, then allow it
     * to continue with that process. Otherwise, restart the checking process
     */
    case HasKey(timerKey, hasKey, StepRefreshMessage(stepExecutionInfo, jsonArgs)) =>
      // With no timer for this key, checking would never resume, so a check is scheduled with zero
      // delay to run at once.
      val s = sender()
      if (!hasKey) {
        logger.debug("Timer was not already monitoring service. Re-initiating check")
        val args = parseArgs[A](jsonArgs)
        rebuildCheckStatusMessage(stepExecutionInfo, args).map {
          case Some((stepType, message)) =>
            // isRetry is left at its default here, unlike the repeat check scheduled after
            // onCheckStatus.
            timerService.scheduleStatusCheck(timerKey, stepType, message, stepExecutionInfo.asContext,
              0.seconds)
          // None means the step record has no stepDetails, so there is nothing to rebuild the
          // check from.
          case None =>
            logger.debug(s"Rebuilt $stepName refresh message is empty. Ignoring refresh attempt")
        }.recover {
          case e: Exception =>
            logger.error(s"Unexpected error while rebuilding the status check of ${stepExecutionInfo.jobId}", e)
            s ! StepErrorMessage(stepExecutionInfo, failureMessage)
        }
      } else {
        logger.debug(s"Timer was already monitoring service")
      }
  }

  /**
   * Allows the step to initiate a request with the service
   * @param stepExecutionInfo Current information about the step
   * @param args Arguments that control how to execute this step
   * @return An AsyncStepInternalResults containing either an indicator the the service
   *         has not finished, or the response if it has
   */
  protected def initiate(stepExecutionInfo: StepExecutionInfo, args: A): Future[AsyncStepInternalResults[A, S, R]]

  /**
   * Called after a request first is made
   * @param stepExecutionInfo Current information about the step
   * @param args Arguments that control how to execute this step
   * @param status Initial response status from the service
   * @return Type indicating the next step action, details, and a CheckStatusMessageArgs
   */
  protected def onSubmitted(stepExecutionInfo: StepExecutionInfo,
                            args: A,
                            status: S): (String, Option[String], CheckStatusMessageArgs[A])

  /**
   * Called to determine if a submitted service has finished
   * @param msg Reference containing information about the step
   * @return Type indicating a service is still running along with the next CheckStatusMessageArgs to
   *         be sent back, or the service response if it has finished
   */
  protected def onCheckStatus(msg: CheckStatusMessageArgsWithSender[A]): Future[Either[(String, CheckStatusMessageArgs[A]), R]]

  /**
   * Called when the request has finished processing
   * @param stepExecutionInfo Current information about the step
   * @param args Arguments that control how to execute this step
   * @param result Finished service response
   * @return Type indicating whether the step was successful and a
   *         StepOutputs object containing outputs from the step
   */
  protected def onComplete(stepExecutionInfo: StepExecutionInfo,
                           args: A,
                           result: R): Future[(Boolean, Option[StepOutputs])]

  /**
   * Rebuilds a CheckStatusMessageArgs to a check service when an actor is restarted
   * @param stepExecutionInfo Current information about the step
   * @param details JSON that contains details of the job
   * @param args Arguments that control how to execute this step
   * @return CheckStatusMessageArgs to recheck an already sent request
   */
  protected def rebuildCheckStatusMessage(stepExecutionInfo: StepExecutionInfo,
                                          details: String,
                                          args: A): Future[(String, CheckStatusMessageArgs[A])]

  /**
   * This overload finds the step's stored details and hands them to the abstract overload above.
   */
  private def rebuildCheckStatusMessage(stepExecutionInfo: StepExecutionInfo,
                                        args: A): Future[Option[(String, CheckStatusMessageArgs[A])]] = {

    implicit val ctx = stepExecutionInfo.asContext

    for { jpr <- jobsDB.getLatestJobProgress(stepExecutionInfo.jobId)
          _ = logger.trace(s"Job progress record: $jpr")

          // A missing record for this step throws inside the for-comprehension, which fails the
          // returned Future.
          stepRecord: JobProgressRecord =
            jobProgressRecordUtils.getCurrentStepRecord(jpr, stepExecutionInfo.stepId)
              .getOrElse(throw new WorkflowException(
                s"Could not get latest job progress record for step ${stepExecutionInfo.stepId}"))

          _ = logger.trace(s"Calling step to rebuild message from $stepRecord")

          result <- stepRecord.stepDetails match {
            case Some(details) =>
              rebuildCheckStatusMessage(stepExecutionInfo, details, args).map(Some(_))
            case _ => Future.successful(None)
          }
    } yield result
  }
}
