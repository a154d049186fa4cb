package esri.workflow.models.da.templates

import esri.workflow.da.featureLayer.{StandardHitReader, StandardIndexable}
import play.api.libs.json.{Format, Json, OFormat}

/**
 * A reusable template of the workflow item (for example the text of an email); `details` is its JSON text.
 */
case class DataStoreTemplate(templateId: String, templateName: String, templateType: String, details: String)

object DataStoreTemplate {
  implicit val format: OFormat[DataStoreTemplate] = Json.format[DataStoreTemplate]

  val tableFormat: Format[DataStoreTemplate] = StandardIndexable.tableFormat(format)

  implicit object Row extends StandardIndexable[DataStoreTemplate] with StandardHitReader[DataStoreTemplate]
}
