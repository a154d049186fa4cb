/*
 * Defines a request payload with two optional text fields and derives its Play JSON format.
 */
package esri.workflow.models.rest

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class RequestAttachment(folder: Option[String], customName: Option[String])
object RequestAttachment {
  /**
   * Declared implicit in the companion so JSON reads and writes of this type find it without an
   * import.
   */
  implicit val format: Format[RequestAttachment] = Jsonx.formatCaseClass[RequestAttachment]
}
