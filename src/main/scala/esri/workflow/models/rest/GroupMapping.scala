/*
 * Pairs a source group id with a target group id, and derives a JSON format from those two fields.
 */
package esri.workflow.models.rest

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class GroupMapping(
  sourceGroupId: String,
  targetGroupId: String
) extends MappingItem

object GroupMapping {
  implicit val format: Format[GroupMapping] = Jsonx.formatCaseClass[GroupMapping]
}
