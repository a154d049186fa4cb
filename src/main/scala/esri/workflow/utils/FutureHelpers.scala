package esri.workflow.utils

import esri.workflow.models.steps.StepExecutionInfo
import org.apache.pekko.actor.ActorRef

import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success, Try}

object FutureHelpers {

  /** What `pipeToWithExecutionInfo` sends in place of the value when the Future fails. */
  final case class FailureWithExecutionInfo(stepExecutionInfo: StepExecutionInfo, cause: Throwable)

  implicit class FutureHelpersImplicits[T](t: Try[Future[T]]) {
    /** A synchronous throw becomes a failed Future. */
    def tryToFuture: Future[T] = Future.fromTry(t).flatten
  }

  implicit class PipeWithExecutionInfo[T](future: Future[T]) {
    /** Like pekko's `pipeTo`, but a failure reaches `recipient` as a [[FailureWithExecutionInfo]] for `sei`. */
    def pipeToWithExecutionInfo(sei: StepExecutionInfo)(recipient: ActorRef, sender: ActorRef)
                               (implicit ec: ExecutionContext): Future[T] = {
      future.onComplete {
        case Success(value) => recipient.tell(value, sender)
        case Failure(cause) => recipient.tell(FailureWithExecutionInfo(sei, cause), sender)
      }
      future
    }
  }

  /** Runs `f` over the items one after another, each after the previous Future has completed. */
  def seqFutures[A, B](items: IterableOnce[A])(f: A => Future[B])(implicit ec: ExecutionContext): Future[Seq[B]] =
    items.iterator.foldLeft(Future.successful(Vector.empty[B])) { (done, item) =>
      done.flatMap(results => f(item).map(results :+ _))
    }
}
