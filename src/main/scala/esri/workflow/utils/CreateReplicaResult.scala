/*
 * Holds a replica's name, ID and result URL, with JSON conversion.
 */
package esri.workflow.utils

object CreateReplicaResult {
  /**
   * The macro derives reading and writing; JSON keys match field names.
   */
  implicit val fmt: play.api.libs.json.Format[CreateReplicaResult] = play.api.libs.json.Json.format[CreateReplicaResult]
}

case class CreateReplicaResult(replicaName: String,
                               replicaID: String,
                               resultUrl: String)
