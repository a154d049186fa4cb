/*
 * A mapping item carrying source group ids, serialized to and from JSON.
 */
package esri.workflow.models.rest

import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder
import play.api.libs.json._
case class GroupIdsToInclude (
  sourceGroupIds: Seq[String]
) extends MappingItem 
object GroupIdsToInclude {
  /**
   * Jsonx derives reads and writes from the case class, keyed by sourceGroupIds.
   */
  implicit val format: Format[GroupIdsToInclude] = Jsonx.formatCaseClass[GroupIdsToInclude]
}
