package esri.workflow.utils.logging

import play.api.Logger

import javax.inject.{Inject, Singleton}
import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success, Try}

/** Spans around outgoing work, written to the log with their duration and outcome. */
@Singleton
class WorkflowTelemetry @Inject()(implicit ec: ExecutionContext) {
  private val logger = Logger(getClass)

  def emailSpan[T](name: String, attributes: List[(String, String)])(body: () => Future[T]): Future[T] = {
    val start = System.nanoTime()
    val span = (name :: attributes.map { case (k, v) => s"$k=$v" }).mkString(" ")
    // A synchronous throw from body becomes a failed Future, so it is timed and logged like an
    // asynchronous failure.
    val result = Future.fromTry(Try(body())).flatten
    result.onComplete { outcome =>
      // Elapsed nanoseconds are cut to whole milliseconds: for example, 2,499,999 ns is logged as
      // 2 ms.
      val ms = (System.nanoTime() - start) / 1000000
      outcome match {
        case Success(_) => logger.info(s"Span $span succeeded in $ms ms")
        case Failure(e) => logger.warn(s"Span $span failed in $ms ms: ${e.getMessage}")
      }
    }
    // The same Future is returned. Logging runs in its callback, so it does not change the result.
    result
  }
}
