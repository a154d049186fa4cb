package esri.workflow.models.da

import esri.workflow.da.featureLayer.{StandardHitReader, StandardIndexable}
import play.api.libs.json.{Format, Json, OFormat}

/**
 * One entry of a lookup list: the code and the value shown for it.
 */
case class DataStoreLookup(lookupType: String, code: String, value: String)

object DataStoreLookup {
  implicit val format: OFormat[DataStoreLookup] = Json.format[DataStoreLookup]

  val tableFormat: Format[DataStoreLookup] = StandardIndexable.tableFormat(format)

  implicit object Row extends StandardIndexable[DataStoreLookup] with StandardHitReader[DataStoreLookup]
}
