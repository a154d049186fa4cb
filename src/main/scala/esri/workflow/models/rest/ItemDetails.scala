/*
 * Holds an item's version, upgrade and feature flags plus optional data store settings, serialized
 * to JSON by a macro writer using the plain settings writer.
 */
package esri.workflow.models.rest

import esri.workflow.models.da.DataStoreSettingValue
import play.api.libs.json.{Json, Writes}

case class ItemDetails(itemVersion: String,
                       upgradeAvailable: Boolean,
                       isOldestAllowedVersion: Boolean,
                       allowUnsecureWebhooks: Boolean,
                       customSMTP: Boolean,
                       settings: Option[Seq[DataStoreSettingValue]] = None)

object ItemDetails { implicit val settingWrite =  DataStoreSettingValue.plainWriter

  /**
   * When settings is None, the macro-generated writer leaves the settings key out of the output.
   */
  implicit val writer: Writes[ItemDetails] = Json.writes[ItemDetails]
}
