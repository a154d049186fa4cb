package esri.workflow.models.rest

import play.api.libs.json.{Format, Json}

/**
 * A job-template automation to add; `details` is JSON text (a schedule or a webhook).
 */
case class AutomationAdd(automationName: String, automationType: AutomationType, details: String, enabled: Boolean)

object AutomationAdd {
  implicit val format: Format[AutomationAdd] = Json.format[AutomationAdd]
}
