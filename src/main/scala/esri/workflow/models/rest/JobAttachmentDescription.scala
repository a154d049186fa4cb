package esri.workflow.models.rest

import java.time.ZonedDateTime

import play.api.libs.json.{Format, Json}

/**
 * A job attachment as clients see it: a stored file (named by `alias`, in `folder`) or a link (`url`).
 */
case class JobAttachmentDescription(jobId: String,
                                    attachmentId: String,
                                    alias: Option[String],
                                    folder: Option[String],
                                    url: Option[String],
                                    createdBy: Option[String],
                                    createdDate: Option[ZonedDateTime])

object JobAttachmentDescription {
  implicit val format: Format[JobAttachmentDescription] = Json.format[JobAttachmentDescription]
}
