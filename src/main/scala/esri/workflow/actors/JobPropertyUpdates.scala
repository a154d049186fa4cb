/*
 * Lists property changes for a named table, in the same JSON shape as additions.
 */
package esri.workflow.actors

import play.api.libs.json.{Format, Json}

object JobPropertyUpdates { implicit val format: Format[JobPropertyUpdates] = Json.format[JobPropertyUpdates] }
case class JobPropertyUpdates(tableName:String,properties:Seq[JobPropertyUpdate])
