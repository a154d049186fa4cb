/*
 * Describes a Pro item to open for a step and the version and portal handling to apply. closeItem
 * defaults to None when the constructor gets no value.
 */
package esri.workflow.actors

import esri.workflow.models.rest.diagram.ProItemType
import play.api.libs.json._

case class OpenProItemStepInfoRequired
  (name:String,
   itemType:ProItemType,
   repointVersion: Boolean,
   resetVersion:Boolean,
   exportToPortal:Boolean,
   closeItem:Option[Boolean]=None)
object OpenProItemStepInfoRequired {
  implicit val format: Format[OpenProItemStepInfoRequired] = Json.format[OpenProItemStepInfoRequired]
}
