package esri.workflow.models.da

import esri.workflow.models.rest.{ExtendedPropertyItemType, PortalType, RelationshipType}
import esri.workflow.da.featureLayer.{StandardHitReader, StandardIndexable}
import play.api.libs.json.{Format, Json, OFormat}

/**
 * An extended-property table: a table of the workflow item, or one kept in a portal item (`itemId`, of type
 * `itemType`, on the portal `portalType`, at `externalUrl` when that is another portal).
 */
case class DataStoreExtendedPropertyTableDefinition(tableId: String,
                                                    tableName: String,
                                                    tableAlias: Option[String],
                                                    relationshipType: RelationshipType,
                                                    itemId: Option[String],
                                                    itemType: Option[ExtendedPropertyItemType],
                                                    portalType: Option[PortalType],
                                                    externalUrl: Option[String])

object DataStoreExtendedPropertyTableDefinition {
  val exportFormat: OFormat[DataStoreExtendedPropertyTableDefinition] = Json.format[DataStoreExtendedPropertyTableDefinition]

  val tableFormat: Format[DataStoreExtendedPropertyTableDefinition] = StandardIndexable.tableFormat(exportFormat)

  implicit object Row extends StandardIndexable[DataStoreExtendedPropertyTableDefinition] with StandardHitReader[DataStoreExtendedPropertyTableDefinition]
}
