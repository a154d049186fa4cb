/*
 * One property value change, with optional id and value, readable and writable as JSON.
 */
package esri.workflow.actors

import play.api.libs.json.{Format, Json}

object JobPropertyUpdate { implicit val format: Format[JobPropertyUpdate] = Json.format[JobPropertyUpdate] }
case class JobPropertyUpdate(id:Option[String],propertyName:String,value:Option[String])
