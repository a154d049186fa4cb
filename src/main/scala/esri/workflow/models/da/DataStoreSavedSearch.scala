package esri.workflow.models.da

import esri.workflow.da.featureLayer.{StandardHitReader, StandardIndexable}
import play.api.libs.json.{Format, Json, OFormat}

/**
 * A saved search; `searchType` is an entry name of `SearchTypeQuery` other than `All`, `definition` its JSON text.
 */
case class DataStoreSavedSearch(searchId: String, name: String, searchType: String, definition: String)

object DataStoreSavedSearch {
  implicit val format: OFormat[DataStoreSavedSearch] = Json.format[DataStoreSavedSearch]

  val tableFormat: Format[DataStoreSavedSearch] = StandardIndexable.tableFormat(format)

  implicit object Row extends StandardIndexable[DataStoreSavedSearch] with StandardHitReader[DataStoreSavedSearch]
}
