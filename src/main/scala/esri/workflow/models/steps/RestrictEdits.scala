/*
 * Restrict-edits step whose buffer distance stays raw text, with a JSON format derived from the
 * field names.
 */
package esri.workflow.models.steps

import play.api.libs.json._

case class RestrictEdits(operator: RestrictionOperatorType,
                         bufferDistance: String)

object RestrictEdits {
  import RestrictionOperatorType._
  implicit val format: Format[RestrictEdits] = Json.format[RestrictEdits]
}
