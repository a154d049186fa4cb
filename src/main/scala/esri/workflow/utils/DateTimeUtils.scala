/*
 * Renders a zoned date-time as a 24-hour yyyyMMdd_HHmmss stamp for file names, in that value's own
 * zone.
 */
package esri.workflow.utils

import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

object DateTimeUtils {
  def formatForFile(zonedDateTime: ZonedDateTime) : String =  DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss").format(zonedDateTime)
}
