/*
 * Models log records with two JSON forms: a REST form, in which dates go through DateHelpers'
 * writer, and the default implicit format, in which dates are epoch millis and field names pass
 * through the workflow custom naming. GetLogsResponse writes its logs with the REST form.
 */
package esri.workflow.models.rest

import java.time.ZonedDateTime

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import enumeratum.{Enum, EnumEntry, PlayJsonEnum}
import esri.workflow.da.featureLayer.{StandardHitReader, StandardIndexable}
import esri.workflow.utils.{DateHelpers, WorkflowCustomNaming}
import play.api.libs.json._

import scala.collection.immutable

case class GetLogsResponse(logs: Seq[Log])

object GetLogsResponse {
  /**
   * This local implicit is found before Log's companion format, so each Log in the response is
   * written with restWrites.
   */
  implicit val logWrites = Log.restWrites
  implicit val fmt: Format[GetLogsResponse] = Json.format[GetLogsResponse]
}

sealed trait LogLevel extends EnumEntry

object LogLevel extends Enum[LogLevel] with PlayJsonEnum[LogLevel] {
  /**
   * PlayJsonEnum reads and writes each entry by its name, such as "WARN".
   */
  val values: immutable.IndexedSeq[LogLevel] = findValues
  case object WARN extends LogLevel
  case object ERROR extends LogLevel
}

case class Log(logLevel: LogLevel, message: String, jobId: Option[String] = None, stepId: Option[String] = None,
               createdDate: Option[ZonedDateTime] = None, createdUser: Option[String] = None)

object Log {
  // REST output writes dates with the shared date writer instead of epoch millis
  val restWrites: Writes[Log] = {
    // This local value shadows the epoch-millis dateWriter below, so formatCaseClass uses
    // DateHelpers' writer for createdDate.
    implicit val dateWriter: Writes[ZonedDateTime] = DateHelpers.dateWriter
    Jsonx.formatCaseClass[Log]
  }
  implicit val dateWriter: Writes[ZonedDateTime] = Writes.ZonedDateTimeEpochMilliWrites
  /**
   * Here createdDate is written with the epoch-millis writer declared just above.
   */
  implicit val format: Format[Log] = WorkflowCustomNaming.workflowCustomFormat(Jsonx.formatCaseClass[Log])
  implicit object LogIndexable extends StandardIndexable[Log]

  implicit object LogHitReader extends StandardHitReader[Log]
}
