package esri.workflow.actors

import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.models.LogWriter
import org.apache.pekko.actor.{Actor, ActorRef, Timers}
import org.apache.pekko.pattern.pipe

import scala.concurrent.{ExecutionContext, Future}
import scala.concurrent.duration.DurationInt
import enumeratum._
import play.api.Logger

import scala.collection.immutable.IndexedSeq

object JobChecker {

  // A request for an Actor which extends this one
  case class CheckJobStatus(url: String, ctx: RequestContext)

  // Fire the check job, ready to be delayed
  private case class InternalCheckJobStatus(url: String, ctx: RequestContext, attempt: Int, originalSender: ActorRef)

  // Now that the future is done, decide what to do
  private case class EvaluateCheckResult(checkJobStatus: CheckJobStatus, jobStatus: JobStatus, attempt: Int)

  private case class TimerKey(url: String, originalSender: ActorRef)
}

// TODO Move these into DA layer, a new Job Checker object, trait, or something from which to call in routers
sealed trait JobStatus extends EnumEntry

object JobStatus extends Enum[JobStatus] with PlayInsensitiveJsonEnum[JobStatus] {
  case object Partial extends JobStatus
  case object Processing extends JobStatus
  case object Pending extends JobStatus
  case object InProgress extends JobStatus
  case object Failed extends JobStatus
  case object Completed extends JobStatus
  case object CompletedWithErrors extends JobStatus

  // Required by Enum trait
  val values: IndexedSeq[JobStatus] = findValues
}

abstract class JobChecker extends Actor with Timers {

  protected implicit val ec: ExecutionContext = context.dispatcher

  protected val logger: Logger
  protected val logWriter: LogWriter

  import JobChecker._

  val baseReceive: Receive = {

    // Kick it off
    case CheckJobStatus(url, ctx) =>
      self ! InternalCheckJobStatus(url, ctx, 0, sender())

    // Call the service and pipeTo ourselves, sending the original sender along for the ride
    case InternalCheckJobStatus(url, ctx, attempt, originalSender) =>
      getJobStatus(url, ctx)
        .recover{ case t =>
          logger.error(s"Async job failed, url $url", t)
          logWriter.logError(s"Async job failed", t)(ctx)
          JobStatus.Failed
        }
        .map(EvaluateCheckResult(CheckJobStatus(url, ctx), _, attempt)).pipeTo(self)(originalSender)

    // Deal with a result. We got a valid response from the server of some kind
    case EvaluateCheckResult(CheckJobStatus(url, ctx), jobStatus, attempt) =>
      jobStatus match {

        case JobStatus.Failed | JobStatus.CompletedWithErrors =>
          logger.error(s"Async job failed, url $url, status $jobStatus") // TODO get messages?
          logWriter.logError(s"Async job failed, status $jobStatus")(ctx) // TODO get messages?
          sender ! false // TODO Better error response

        case JobStatus.Completed =>
          logger.trace(s"Async job is now complete, url $url")
          sender ! true

        // Partial, Processing, Pending and InProgress all retry, with no limit on the number of
        // attempts.
        case otherStatus =>
          // Back off and try again, waiting one second longer per attempt, at most 10 seconds
          val nextDelay = math.min(attempt, 10).seconds
          // Delay equals the attempt count in seconds: attempt 0 retries at once, attempt 3 waits
          // 3s, attempt 15 waits 10s.
          logger.trace(s"Async job is not yet complete, will check again in $nextDelay, url $url")
          // The timer is keyed by url and caller, so a new timer replaces only that caller's pending one.
          timers.startSingleTimer(TimerKey(url, sender()), InternalCheckJobStatus(url, ctx, attempt + 1, originalSender = sender()), nextDelay)
      }
  }

  // Logging wrapper around baseReceive
  val loggedReceive: PartialFunction[Any, Any] = {
    // Matches every message and returns it unchanged, so baseReceive sees the same message.
    case other =>
      logger.trace(s"Received $other")
      other
  }

  // Combine the logging wrapper and the real one
  override def receive: Receive = loggedReceive andThen baseReceive

  // The method we wish to delay retrying
  def getJobStatus(url: String, ctx: RequestContext): Future[JobStatus]
}
