/*
 * A key/value pair with an enabled flag, plus its Play JSON format.
 */
package esri.workflow.models.rest

import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder
import play.api.libs.json._

case class KeyValues(key: String, value: String, isEnabled: Boolean = true)

object KeyValues {
  /**
   * When reading JSON, a missing isEnabled falls back to its default of true.
   */
  implicit val format: Format[KeyValues] = Jsonx.formatCaseClassUseDefaults[KeyValues]
}
