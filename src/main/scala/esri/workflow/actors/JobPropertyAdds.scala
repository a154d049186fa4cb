/*
 * Lists property values to add to a named table, serialized as JSON.
 */
package esri.workflow.actors

import play.api.libs.json.{Format, Json}

object JobPropertyAdds { implicit val format: Format[JobPropertyAdds] = Json.format[JobPropertyAdds] }
case class JobPropertyAdds(tableName:String,properties:Seq[JobPropertyUpdate])
