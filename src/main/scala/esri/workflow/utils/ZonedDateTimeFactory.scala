package esri.workflow.utils

import java.time.{ZoneOffset, ZonedDateTime}
import javax.inject.Singleton

/** The current time (UTC); injected so that it can be replaced. */
@Singleton
class ZonedDateTimeFactory {
  def now(): ZonedDateTime = ZonedDateTime.now(ZoneOffset.UTC)
}
