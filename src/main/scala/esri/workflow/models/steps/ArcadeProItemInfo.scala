/*
 * Pairs an expression string with a Pro item type, read from and written to JSON by a
 * macro-derived format.
 */
package esri.workflow.models.steps

import esri.workflow.models.rest.diagram.ProItemType
import play.api.libs.json.{Format, Json}

case class ArcadeProItemInfo(expression:String,itemType: ProItemType)

object ArcadeProItemInfo {

  implicit val format:Format[ArcadeProItemInfo] = Json.format[ArcadeProItemInfo]

}
