/*
 * Runs a webhook's change extraction for a job and stores what comes back. The change extractor's
 * JSON body may be turned into a job action output through JSON-path output definitions, and may
 * also be saved as a job attachment. extractChanges drives these steps in order and hands the
 * attachment step to saveRequestAttachment. That method enforces a configurable size limit and,
 * once the store succeeds, tells the notification actor about the new attachment.
 * WebhookExtractionInfo carries the extraction URL and the optional attachment and output
 * settings, and has a JSON format.
 */
package esri.workflow.utils

import com.typesafe.config.ConfigMemorySize
import esri.workflow.WorkflowConstants
import esri.workflow.actors.NotificationActor.SendNotification
import esri.workflow.actors.{AttachmentUpdatedNotificationMessage, MessageType, Notification}
import javax.inject.{Inject, Named}
import org.apache.commons.io.FilenameUtils
import org.apache.pekko.Done
import org.apache.pekko.actor.ActorRef
import org.apache.pekko.stream.scaladsl.Source
import org.apache.pekko.util.ByteString
import esri.workflow.da.Database
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.models.da.{DataStoreJobAttachmentDescription, JobActionOutput}
import esri.workflow.models.portal.User
import esri.workflow.models.rest.{ActivityTypeName, KeyValues, RequestAttachment}
import esri.workflow.models.{ChangeExtractor, ExtractChangesResponse, LogWriter}
import play.api.libs.json.{Format, JsValue, Json}
import play.api.{Configuration, Logger}

import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

class WebhookUtils @Inject()(db: Database, config: Configuration, stringUtils: WMXStringUtils, changeExtractor: ChangeExtractor, jsonPathUtils: JsonPathUtils,
                             currentTimeFactory: ZonedDateTimeFactory, logWriter: LogWriter, @Named("notificationActor") notificationEngine: ActorRef, implicit val ec: ExecutionContext) {
  private lazy val jobsDB = db.jobsDB
  private val logger: Logger = Logger(this.getClass)

  import FutureHelpers.FutureHelpersImplicits
  import RequestContext.ctxToCtxUnknownSchema

  /**
   * A failed extraction is recovered into an empty response, so the rest of the chain still runs
   * but finds no body and writes nothing. Action outputs are saved before the attachment step
   * starts.
   */
  def extractChanges(jobId: String, extractInfo: WebhookExtractionInfo, user: User, ctx: RequestContext): Future[Done] = {
    val changesUrl = extractInfo.extractUrl
    Try(changeExtractor.extractChanges(changesUrl, ctx)).tryToFuture.recover {
      // On failure, continue with an empty response
      case e: Throwable =>
        val msg = s"Failed to extract changes for webhook from $changesUrl"
        logger.warn(msg)
        logWriter.logWarn(msg)(ctx)
        logger.debug("Extract changes error", e)
        ExtractChangesResponse(None, Map.empty, None)
    }.map { response =>
      val maybeBody = response.body
      // Outputs are parsed only when both output definitions and a body are present. For example,
      // outputs set with no body gives None, and the database write is skipped.
      val actionOutputs = (extractInfo.outputValues, maybeBody) match {
        case (Some(outputs), Some(body)) =>
          Some(jsonPathUtils.parseOutputs(outputs, body.toString(), response.headers))
        case _ => None
      }
      (response, maybeBody, actionOutputs)
    }.flatMap { case (response, maybeBody, actionOutputs) =>
      // With no outputs, a completed `true` future keeps the chain going into the attachment step.
      actionOutputs.map { output =>
        val jobActionOutput = JobActionOutput(jobId, ActivityTypeName.CreateJob, output)
        logger.debug(s"Saving webhook extract output $jobActionOutput")
        jobsDB.addJobActionOutputs(List(jobActionOutput))(ctx)
      }.getOrElse(Future.successful(true))
        .flatMap { _ =>
          (extractInfo.attachment, maybeBody) match {
            case (Some(attachment), Some(body)) =>
              logger.debug(s"Saving webhook extract changes result to attachment")
              saveRequestAttachment(jobId, user, body, response.contentType, attachment, ctx)
            // An attachment was requested but there is no body to store, so nothing is saved.
            case (Some(_), _) =>
              logger.debug(s"Webhook extract changes does not have a body, so no attachment will be created")
              Future.successful(Done)
            case (None, _) => Future.successful(Done)
          }
        }.map(_ => Done)
    }
  }

  // Defaults to 10m when not configured
  private lazy val maxAttachmentSize: Long = config.withFallback(Configuration("wmx.webhookMaxAttachmentSize" -> "10m")).get[ConfigMemorySize]("wmx.webhookMaxAttachmentSize").toBytes

  /**
   * Completes with true both when the body is stored and when it is skipped for being over the
   * size limit. A failure in addAttachment fails the returned future.
   */
  def saveRequestAttachment(jobId: String, user: User, body: JsValue, contentType: Option[String], attachment: esri.workflow.models.rest.RequestAttachment, ctx: RequestContext): Future[Boolean] = {
    val currentUser = user.username
    val attachmentId = stringUtils.uniqueUUID()
    val attachmentBlobId = Some(stringUtils.uniqueUUID())
    val filename = attachment.customName.map { fname =>
      // Illegal characters are stripped from the custom name, but the extension check uses the
      // unstripped name. For example, "report" becomes "report.txt" and "data.json" is kept as it
      // is.
      val cleanFilename = fname.replaceAll(WorkflowConstants.illegalFilenameCharRegex, "")
      if (FilenameUtils.getExtension(fname).isEmpty) {
        s"$cleanFilename.txt"
      } else {
        cleanFilename
      }
    }.getOrElse {
      // With no custom name, the file is named from the current time.
      val now = esri.workflow.utils.DateTimeUtils.formatForFile(currentTimeFactory.now)
      s"webhook_$now.txt"
    }
    // The alias is the filename without its extension, so "report.txt" gives "report".
    val alias = FilenameUtils.getBaseName(filename)
    val attachmentDescription = DataStoreJobAttachmentDescription(jobId, attachmentId, attachmentBlobId, Some(alias), attachment.folder, None, Some(currentUser), Some(currentTimeFactory.now()))
    val bodyAsByteString = ByteString(Json.toBytes(body))
    // Size is the length in bytes of the serialized JSON, compared against the limit in bytes. A
    // body exactly at the limit is accepted.
    val fileSize = bodyAsByteString.size
    val future = if (fileSize <= maxAttachmentSize) {
      val source = Source.single(bodyAsByteString)
      jobsDB.addAttachment(attachmentDescription, source, filename, contentType, fileSize)(ctx).map { _ =>
        // The notification's created date is read from the time factory again, so it can differ
        // slightly from the stored description's timestamp.
        val jobAttachment = attachmentDescription.asJobAttachmentDescription().copy(createdBy = Some(user.username), createdDate = Some(currentTimeFactory.now()))
        val msg = Notification(MessageType.JobAttachmentUpdated, AttachmentUpdatedNotificationMessage(jobId, Some(List(jobAttachment)), deletes = None, updates = None))
        val sendNotification = SendNotification(ctx.itemId, msg)
        // Fire-and-forget send, which happens only after the attachment is stored.
        notificationEngine ! sendNotification
        (attachmentDescription, filename)
      }
    } else {
      // An oversized body is only logged at debug level, and nothing is stored.
      logger.debug(s"Webhook body size $fileSize bytes is over the configured limit of $maxAttachmentSize bytes")
      Future.successful(Done)
    }
    future.map(_ => true)
  }
}

case class WebhookExtractionInfo(extractUrl: String, attachment: Option[RequestAttachment], outputValues: Option[Seq[KeyValues]])

object WebhookExtractionInfo {
  /**
   * Derived from the field names, and missing Option fields read as None.
   */
  implicit val format: Format[WebhookExtractionInfo] = Json.format[WebhookExtractionInfo]
}
