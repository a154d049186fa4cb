/*
 * Holds a status with submission and last-update times, read from and written to JSON through
 * Play's macro-derived format.
 */
package esri.workflow.models.portal

import java.time.ZonedDateTime
import play.api.libs.json.{Format, Json}

case class StatusResponse(status: String,
                          submissionTime: ZonedDateTime,
                          lastUpdatedTime: ZonedDateTime
                         )

object StatusResponse {
  /**
   * Keys match the field names, and both timestamps use Play's built-in ZonedDateTime format.
   */
  implicit val fmt: Format[StatusResponse] = Json.format[StatusResponse]

}
