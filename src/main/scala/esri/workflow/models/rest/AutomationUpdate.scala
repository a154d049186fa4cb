package esri.workflow.models.rest

import play.api.libs.json.{Format, Json}

/**
 * Changes to one automation; `None` leaves a field as it is.
 */
case class AutomationUpdate(automationName: Option[String], details: Option[String], enabled: Option[Boolean])

object AutomationUpdate {
  implicit val format: Format[AutomationUpdate] = Json.format[AutomationUpdate]
}
