package esri.workflow.models.rest

import play.api.libs.json.{Format, Json}

/**
 * A job-template automation as REST returns it; `details` is JSON text (a schedule or a webhook).
 */
case class AutomationDetails(automationId: String,
                             automationName: String,
                             automationType: AutomationType,
                             createdBy: Option[String],
                             enabled: Boolean,
                             details: String)

object AutomationDetails {
  implicit val format: Format[AutomationDetails] = Json.format[AutomationDetails]
}
