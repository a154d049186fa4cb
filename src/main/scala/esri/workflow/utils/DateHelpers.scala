package esri.workflow.utils

import play.api.libs.json.{JsString, Writes}

import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

object DateHelpers {
  /** REST dates: ISO-8601 instants in UTC, e.g. `2024-05-01T12:30:00Z`. */
  val dateWriter: Writes[ZonedDateTime] = Writes(d => JsString(DateTimeFormatter.ISO_INSTANT.format(d)))
}
