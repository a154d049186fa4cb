/*
 * Models a request body holding a sequence of KeyValues, with a derived Play JSON format.
 */
package esri.workflow.models.rest

import play.api.libs.json._
import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder

case class RequestBodyKeyValues(
  keyValues: Seq[KeyValues]
)

object RequestBodyKeyValues {
  /**
   * Derived from the case class fields, so the JSON key is keyValues; needs an implicit
   * Format[KeyValues].
   */
  implicit val format: Format[RequestBodyKeyValues] = Jsonx.formatCaseClass[RequestBodyKeyValues]
}
