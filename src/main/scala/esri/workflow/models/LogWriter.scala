/*
 * Stores warning and error records in the logs table of the feature layer chosen by the implicit
 * request context. Each public overload builds a Log from a level and a message, plus the job and
 * step ids when LogDetails is given; overloads taking a Throwable build the text through
 * getMessage. Every overload ends in addLogInternal, which encodes the message, adds the feature
 * and turns a failed write into a local error log, so callers get a Future of Done even when
 * nothing was stored.
 */
package esri.workflow.models

import esri.workflow.WorkflowConstants.Tables
import esri.workflow.da.featureLayer.{FeatureLayerFactory, RequestContextUnknownSchema}
import esri.workflow.exceptions._
import esri.workflow.models.rest.{Log, LogLevel}
import esri.workflow.utils.security.SanitizeUtil
import org.apache.pekko.Done
import play.api.Logger

import javax.inject.{Inject, Singleton}
import scala.concurrent.{ExecutionContext, Future}

@Singleton
class LogWriter @Inject() (sanitizeUtil: SanitizeUtil, featureLayerFactory: FeatureLayerFactory)(implicit ec: ExecutionContext) {

  /**
   * Local Play logger, used only when adding a record to the logs table fails.
   */
  private val logger: Logger = Logger(this.getClass)

  def logWarn(msg: String)(implicit ctx: RequestContextUnknownSchema): Future[Done] = {
    val log = Log(LogLevel.WARN, msg)
    addLogInternal(log, ctx)
  }

  def logWarn(msg: String, logDetails: LogDetails)(implicit ctx: RequestContextUnknownSchema): Future[Done] = {
    val log = Log(LogLevel.WARN, msg, logDetails.jobId, logDetails.stepId)
    addLogInternal(log, ctx)
  }

  def logWarn(msg: String, error: Throwable)(implicit ctx: RequestContextUnknownSchema): Future[Done] = {
    val log = Log(LogLevel.WARN, getMessage(msg, error))
    addLogInternal(log, ctx)
  }

  def logWarn(msg: String, error: Throwable, logDetails: LogDetails)(implicit ctx: RequestContextUnknownSchema): Future[Done] = {
    val log = Log(LogLevel.WARN, getMessage(msg, error), logDetails.jobId, logDetails.stepId)
    addLogInternal(log, ctx)
  }

  def logError(msg: String)(implicit ctx: RequestContextUnknownSchema): Future[Done] = {
    val log = Log(LogLevel.ERROR, msg)
    addLogInternal(log, ctx)
  }

  def logError(msg: String, logDetails: LogDetails)(implicit ctx: RequestContextUnknownSchema): Future[Done] = {
    val log = Log(LogLevel.ERROR, msg, logDetails.jobId, logDetails.stepId)
    addLogInternal(log, ctx)
  }

  def logError(msg: String, error: Throwable)(implicit ctx: RequestContextUnknownSchema): Future[Done] = {
    val log = Log(LogLevel.ERROR, getMessage(msg, error))
    addLogInternal(log, ctx)
  }

  def logError(msg: String, error: Throwable, logDetails: LogDetails)(implicit ctx: RequestContextUnknownSchema): Future[Done] = {
    val log = Log(LogLevel.ERROR, getMessage(msg, error), logDetails.jobId, logDetails.stepId)
    addLogInternal(log, ctx)
  }

  /**
   * Appends the exception's message after a colon only for the three workflow exception types. For
   * any other Throwable the text is just msg and the error's detail is dropped. For example, msg
   * "Save failed" with a WorkflowException whose message is "bad id" gives "Save failed: bad id".
   */
  private def getMessage(msg: String, error: Throwable): String = {
    error match {
      case wie: WorkflowInternalException =>
        s"$msg: ${wie.getMessage}"
      case we: WorkflowException =>
        s"$msg: ${we.getMessage}"
      case wae: WorkflowArcadeException =>
        s"$msg: ${wae.getMessage}"
      case _ =>
        msg
    }
  }

  private def addLogInternal(log: Log, ctx: RequestContextUnknownSchema): Future[Done] = {
    // Only the message is encoded; the level and the job and step ids are stored as given.
    val encodedLog = log.copy(message = sanitizeUtil.safeEncode(log.message))
    featureLayerFactory
      .getFeatureLayer[Log](ctx, Tables.logs)
      .addFeature(encodedLog)(Log.LogIndexable, Log.format)
      .recover { case e : Throwable => logger.error("Received error while trying to add log:", e) }
      .map(_ => Done)
  }

}

case class LogDetails(jobId: Option[String] = None, stepId: Option[String] = None)
