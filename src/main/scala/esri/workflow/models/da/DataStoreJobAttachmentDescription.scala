package esri.workflow.models.da

import java.time.ZonedDateTime

import esri.workflow.da.featureLayer.{StandardHitReader, StandardIndexable}
import esri.workflow.models.rest.JobAttachmentDescription
import play.api.libs.json.{Format, Json, Reads, Writes}

/**
 * A job attachment row: a stored file (its content under `blobId`) or a link (`url`).
 */
case class DataStoreJobAttachmentDescription(jobId: String,
                                             attachmentId: String,
                                             blobId: Option[String],
                                             alias: Option[String],
                                             folder: Option[String],
                                             url: Option[String],
                                             createdBy: Option[String],
                                             createdDate: Option[ZonedDateTime]) {

  /** The attachment as clients see it (without the storage id). */
  def asJobAttachmentDescription(): JobAttachmentDescription =
    JobAttachmentDescription(jobId, attachmentId, alias, folder, url, createdBy, createdDate)
}

object DataStoreJobAttachmentDescription {
  implicit val format: Format[DataStoreJobAttachmentDescription] = Json.format[DataStoreJobAttachmentDescription]

  /** The row of the job attachments table; dates as epoch milliseconds. */
  val tableFormat: Format[DataStoreJobAttachmentDescription] = {
    implicit val date: Format[ZonedDateTime] = Format(Reads.DefaultZonedDateTimeReads, Writes.ZonedDateTimeEpochMilliWrites)
    StandardIndexable.tableFormat(Json.format[DataStoreJobAttachmentDescription])
  }

  implicit object Row extends StandardIndexable[DataStoreJobAttachmentDescription] with StandardHitReader[DataStoreJobAttachmentDescription]
}
