/*
 * Models one comment on a job and gives it three JSON forms: the default format, a REST writer and
 * a table-row format; `Row` lets the type be indexed and read back from search hits.
 */
package esri.workflow.models.rest

import java.time.ZonedDateTime

import esri.workflow.da.featureLayer.{StandardHitReader, StandardIndexable}
import esri.workflow.utils.DateHelpers
import play.api.libs.json.{Format, Json, Reads, Writes}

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

  /** The row of the job comments table; dates as epoch milliseconds. */
  val tableFormat: Format[JobComment] = {
    // Dates are written as epoch milliseconds but read with Play's default ZonedDateTime reader;
    // the implicit is scoped to this block, so the other formats here keep their own date
    // handling.
    implicit val date: Format[ZonedDateTime] = Format(Reads.DefaultZonedDateTimeReads, Writes.ZonedDateTimeEpochMilliWrites)
    StandardIndexable.tableFormat(Json.format[JobComment])
  }

  implicit object Row extends StandardIndexable[JobComment] with StandardHitReader[JobComment]
}
