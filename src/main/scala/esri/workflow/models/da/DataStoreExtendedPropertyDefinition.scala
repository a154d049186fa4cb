/*
 * Describes one property of an extended-property table and maps it to JSON in two ways.
 * `exportFormat` keeps every field under its own name, and `tableFormat` builds the table-row form
 * from it through `StandardIndexable.tableFormat`. `Row` supplies the indexing and hit reading
 * that feature-layer queries on these rows use.
 */
package esri.workflow.models.da

import esri.workflow.da.featureLayer.{StandardHitReader, StandardIndexable}
import play.api.libs.json.{Format, Json, OFormat}

/**
 * A property (field) of an extended-property table.
 */
case class DataStoreExtendedPropertyDefinition(tableId: String,
                                               propertyName: String,
                                               propertyAlias: Option[String],
                                               fieldType: String,
                                               fieldLength: Option[Int],
                                               required: Boolean,
                                               editable: Boolean,
                                               visible: Boolean,
                                               propertyOrder: Option[Int])

object DataStoreExtendedPropertyDefinition {
  /**
   * This format is not implicit, so every caller has to name the export form or the table form.
   */
  val exportFormat: OFormat[DataStoreExtendedPropertyDefinition] = Json.format[DataStoreExtendedPropertyDefinition]

  val tableFormat: Format[DataStoreExtendedPropertyDefinition] = StandardIndexable.tableFormat(exportFormat)

  implicit object Row extends StandardIndexable[DataStoreExtendedPropertyDefinition] with StandardHitReader[DataStoreExtendedPropertyDefinition]
}
