package esri.workflow.models.rest

import java.time.ZonedDateTime

import esri.workflow.utils.DateHelpers
import play.api.libs.json.{Format, Json, Writes}

case class JobComment(commentId: String,
                      jobId: String,
                      comment: String,
                      createdBy: Option[String],
                      createdDate: Option[ZonedDateTime])

object JobComment {
  implicit val format: Format[JobComment] = Json.format[JobComment]

  /**
   * REST output writes the date with the shared date writer.
   */
  val restWrites: Writes[JobComment] = {
    implicit val dateWriter: Writes[ZonedDateTime] = DateHelpers.dateWriter
    Json.writes[JobComment]
  }
}
