package esri.workflow.models.da

import esri.workflow.models.rest.ItemType
import esri.workflow.da.featureLayer.{StandardHitReader, StandardIndexable}
import play.api.libs.json.{Format, Json, OFormat}

/**
 * A configuration item (id `item`, of kind `type`) shared with the portal group `sharedWith`.
 */
case class DataStoreShareRelationship(`type`: ItemType, item: String, sharedWith: String)

object DataStoreShareRelationship {
  implicit val format: OFormat[DataStoreShareRelationship] = Json.format[DataStoreShareRelationship]

  val tableFormat: Format[DataStoreShareRelationship] = StandardIndexable.tableFormat(format)

  implicit object Row extends StandardIndexable[DataStoreShareRelationship] with StandardHitReader[DataStoreShareRelationship]
}
