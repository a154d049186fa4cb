package esri.workflow.models.da

import esri.workflow.models.rest.AutomationType
import esri.workflow.da.featureLayer.{StandardHitReader, StandardIndexable}
import play.api.libs.json.{Format, Json, OFormat}

/**
 * A job-template automation row. For a scheduled automation `associatedId` is the id of its portal task, owned by
 * `createdBy`; `details` is JSON text (a webhook, or a schedule not yet held by a task).
 */
case class DataStoreAutomation(automationId: String,
                               automationName: String,
                               automationType: AutomationType,
                               jobTemplateId: String,
                               associatedId: Option[String],
                               createdBy: Option[String],
                               details: Option[String])

object DataStoreAutomation {
  implicit val format: OFormat[DataStoreAutomation] = Json.format[DataStoreAutomation]

  val tableFormat: Format[DataStoreAutomation] = StandardIndexable.tableFormat(format)

  implicit object Row extends StandardIndexable[DataStoreAutomation] with StandardHitReader[DataStoreAutomation]
}
