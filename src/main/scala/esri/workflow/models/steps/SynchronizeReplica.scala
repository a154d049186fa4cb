/*
 * Holds start and finish flags for replica synchronization, mapped to JSON by a macro-derived
 * format.
 */
package esri.workflow.models.steps

import play.api.libs.json.{Format, Json}

case class SynchronizeReplica(start: Boolean, finish: Boolean)

object SynchronizeReplica {

  implicit val format: Format[SynchronizeReplica] = Json.format[SynchronizeReplica]

}
