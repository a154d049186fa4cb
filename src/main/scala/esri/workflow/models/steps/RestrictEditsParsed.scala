/*
 * Restrict-edits step whose buffer distance is a Double, so JSON reads need a numeric distance
 * field.
 */
package esri.workflow.models.steps

import play.api.libs.json._

case class RestrictEditsParsed(operator: RestrictionOperatorType,
                               bufferDistance: Double)

object RestrictEditsParsed {
  import RestrictionOperatorType._
  implicit val format: Format[RestrictEditsParsed] = Json.format[RestrictEditsParsed]
}
