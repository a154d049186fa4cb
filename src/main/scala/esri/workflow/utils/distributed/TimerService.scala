package esri.workflow.utils.distributed

import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.models.ChangeExtractionMonitor
import esri.workflow.models.steps.{CheckStatusMessage, StepExecutionInfo, StepRefreshMessage}
import org.apache.pekko.Done

import javax.inject.Singleton
import scala.concurrent.Future
import scala.concurrent.duration.FiniteDuration

/**
 * Timers of the steps' status checks, one per key. When a check's timer fires, the message goes, with
 * the actor that receives the step's answers attached (`withSender`), to the step actor of `stepType`.
 */
@Singleton
class TimerService {

  /** Sets (or replaces) the timer `timerKey`: deliver `msg` after `delay`. */
  def scheduleStatusCheck(timerKey: String, stepType: String, msg: CheckStatusMessage, ctx: RequestContext,
                          delay: FiniteDuration, isRetry: Boolean = false): Future[Done] = ???

  def removeTimer(timerKey: String): Future[Done] = ???

  def containsKey(timerKey: String): Future[Boolean] = ???

  /** Sends `msg` back to the change-extraction monitor after about 10 seconds. */
  def scheduleExtractChangesStatusCheck(msg: ChangeExtractionMonitor.CheckStatus): Unit = ???
}

object TimerService {
  /** Whether a timer exists for `timerKey`, with the refresh that asked. */
  case class HasKey(timerKey: String, hasKey: Boolean, msg: StepRefreshMessage)

  /** The one timer key of a step of a job of a workflow item. */
  def generateTimerKey(sei: StepExecutionInfo): String = s"${sei.itemId}_${sei.jobId}_${sei.stepId}"
}
