package esri.workflow.models.da

import esri.workflow.da.featureLayer.{StandardHitReader, StandardIndexable}
import play.api.libs.json.{Format, Json, OFormat, Writes}

/**
 * A setting of the workflow item. The value of an `encrypted` setting is cipher text.
 */
case class DataStoreSettingValue(propName: String, value: Option[String], encrypted: Boolean)

object DataStoreSettingValue {
  /** Every field (stored and exported form). */
  val format: OFormat[DataStoreSettingValue] = Json.format[DataStoreSettingValue]

  /** For clients: an encrypted setting is written without its value. */
  val plainWriter: Writes[DataStoreSettingValue] = Writes { s =>
    Json.toJson(if (s.encrypted) s.copy(value = None) else s)(format)
  }

  /** The row of the settings table. */
  val tableFormat: Format[DataStoreSettingValue] = StandardIndexable.tableFormat(format)

  implicit object Row extends StandardIndexable[DataStoreSettingValue] with StandardHitReader[DataStoreSettingValue]
}
