package esri.workflow.models.rest

import play.api.libs.json.{Format, Json}

/**
 * When a scheduled automation creates jobs: a cron expression, optionally bounded by start and end times
 * (epoch milliseconds) and a maximum number of runs.
 */
case class AutomationSchedule(cronExpression: String,
                              startAt: Option[Long] = None,
                              endAt: Option[Long] = None,
                              maxOccurrences: Option[Int] = None)

object AutomationSchedule {
  implicit val format: Format[AutomationSchedule] = Json.format[AutomationSchedule]

  private val cronField = "[0-9A-Za-z*?/,#-]+"

  /**
   * Right(schedule) when the cron expression has the 5 fields a portal task holds, the end (if any) comes after the start (if any)
   * and the maximum number of runs (if any) is positive; Left(reason) otherwise.
   */
  def validate(schedule: AutomationSchedule): Either[String, AutomationSchedule] = {
    val fields = schedule.cronExpression.trim.split("\\s+").filter(_.nonEmpty)
    if (fields.length != 5 || !fields.forall(_.matches(cronField)))
      Left(s"Invalid cron expression '${schedule.cronExpression}'")
    else if (schedule.startAt.exists(_ < 0) || schedule.endAt.exists(_ < 0))
      Left("Start and end times must not be negative")
    else if ((for (s <- schedule.startAt; e <- schedule.endAt) yield e <= s).getOrElse(false))
      Left("The end time must come after the start time")
    else if (schedule.maxOccurrences.exists(_ <= 0))
      Left("The maximum number of runs must be positive")
    else
      Right(schedule)
  }
}
