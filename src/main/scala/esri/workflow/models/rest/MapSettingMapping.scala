/*
 * Holds optional light and dark theme map mappings, with a derived JSON format.
 */
package esri
package workflow.models
package rest

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json._

case class MapSettingMapping(
                            lightTheme: Option[MapItemMapping],
                            darkTheme: Option[MapItemMapping]
                            ) extends MappingItem {

}

object MapSettingMapping {
  /**
   * The macro builds the format from the two constructor fields, using `MapItemMapping`'s implicit
   * format for each theme.
   */
  implicit val format: Format[MapSettingMapping] = Jsonx.formatCaseClass[MapSettingMapping]
}
