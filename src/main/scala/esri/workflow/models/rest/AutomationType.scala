package esri.workflow.models.rest

import enumeratum.{Enum, EnumEntry, PlayJsonEnum}

sealed trait AutomationType extends EnumEntry

/**
 * How a job-template automation creates jobs: on a schedule or when a webhook is called. JSON reads and writes each entry by its object name.
 */
object AutomationType extends Enum[AutomationType] with PlayJsonEnum[AutomationType] {
  val values = findValues

  case object Scheduled extends AutomationType
  case object Webhook extends AutomationType
}
