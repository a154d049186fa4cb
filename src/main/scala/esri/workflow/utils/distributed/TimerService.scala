package esri.workflow.utils.distributed

import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.models.ChangeExtractionMonitor
import esri.workflow.models.steps.{CheckStatusMessage, StepExecutionInfo, StepRefreshMessage}
import org.apache.pekko.Done
import org.apache.pekko.actor.{ActorRef, ActorSystem, Cancellable, ExtendedActorSystem, Extension, ExtensionId}
import org.apache.pekko.actor.typed
import play.api.Logger

import javax.inject.{Inject, Provider, Singleton}
import scala.collection.concurrent.TrieMap
import scala.concurrent.duration.{DurationInt, FiniteDuration}
import scala.concurrent.{ExecutionContext, Future}

/**
 * Timers of the steps' status checks, one per key. When a check's timer fires, the message goes, with the actor
 * that receives the step's answers attached (`withSender`), to the step actor of `stepType` (the actor bound
 * under that name). A key stays taken from its scheduling until `removeTimer`, also while its check runs.
 */
@Singleton
class TimerService @Inject()(system: ActorSystem,
                             monitor: Provider[typed.ActorRef[ChangeExtractionMonitor.ExtractMessage]])
                            (implicit ec: ExecutionContext) {
  import TimerService._

  private val logger = Logger(getClass)
  private val timers = TrieMap[String, Cancellable]()

  /**
   * Sets (or replaces) the timer `timerKey`: deliver `msg` after `delay`. A retry (`isRetry`) of a key that was
   * removed meanwhile (the step was stopped or finished) sets nothing.
   */
  def scheduleStatusCheck(timerKey: String, stepType: String, msg: CheckStatusMessage, ctx: RequestContext,
                          delay: FiniteDuration, isRetry: Boolean = false): Future[Done] = {
    if (isRetry && !timers.contains(timerKey)) logger.debug(s"Timer $timerKey was removed; not checking again")
    else {
      logger.trace(s"Checking $stepType of item ${ctx.itemId} ($timerKey) in $delay")
      timers.put(timerKey, system.scheduler.scheduleOnce(delay) {
        val originalSender = OriginalSenders(system).byKey.getOrElse(timerKey, system.deadLetters)
        system.actorSelection(s"/user/$stepType").tell(msg.withSender(originalSender), originalSender)
      }).foreach(_.cancel())
    }
    Future.successful(Done)
  }

  def removeTimer(timerKey: String): Future[Done] = {
    timers.remove(timerKey).foreach(_.cancel())
    OriginalSenders(system).byKey.remove(timerKey)
    Future.successful(Done)
  }

  def containsKey(timerKey: String): Future[Boolean] = Future.successful(timers.contains(timerKey))

  /** Sends `msg` back to the change-extraction monitor after about 10 seconds. */
  def scheduleExtractChangesStatusCheck(msg: ChangeExtractionMonitor.CheckStatus): Unit =
    system.scheduler.scheduleOnce(10.seconds)(monitor.get ! msg)
}

object TimerService {
  /** Whether a timer exists for `timerKey`, with the refresh that asked. */
  case class HasKey(timerKey: String, hasKey: Boolean, msg: StepRefreshMessage)

  /** The one timer key of a step of a job of a workflow item. */
  def generateTimerKey(sei: StepExecutionInfo): String = s"${sei.itemId}_${sei.jobId}_${sei.stepId}"

  /**
   * The actor that receives each checked step's answers, by timer key: kept by the step actor when it schedules
   * a check (it alone knows who asked), read when the timer fires. One per actor system, so that it outlives
   * restarts of the step actors.
   */
  class OriginalSenders extends Extension {
    val byKey: TrieMap[String, ActorRef] = TrieMap()
  }

  object OriginalSenders extends ExtensionId[OriginalSenders] {
    override def createExtension(system: ExtendedActorSystem): OriginalSenders = new OriginalSenders
  }
}
