package esri.workflow.models.rest

import play.api.libs.json.{Format, JsValue, Json}

/**
 * One property of a job or of an extended-property record and its value (a JSON `null` reads as `None`).
 */
case class PropertyEntry(propertyName: String, value: Option[JsValue])

object PropertyEntry {
  implicit val format: Format[PropertyEntry] = Json.format[PropertyEntry]
}
