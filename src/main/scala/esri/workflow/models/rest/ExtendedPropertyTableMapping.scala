/*
 * Holds one table's mapping, with a required table id and target portal item id plus optional
 * source portal details, and derives its JSON format.
 */
package esri.workflow.models.rest

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx

case class ExtendedPropertyTableMapping(tableName: Option[String] = None, tableId: String, isSurvey: Option[Boolean] = None, sourcePortalType: Option[PortalType] = None, sourcePortalItemId: Option[String] = None, targetPortalItemId: String, sourcePortalUrl: Option[String] = None, targetPortalUrl: Option[String] = None) extends MappingItem with PortalItemMapping

object ExtendedPropertyTableMapping {
  /**
   * Jsonx derives the Play JSON Format from the case class fields, of which only tableId and
   * targetPortalItemId have no default.
   */
  implicit val format = Jsonx.formatCaseClass[ExtendedPropertyTableMapping]
}
