/*
 * Pairs a replica version with its layers; the JSON format needs an implicit Format for
 * ReplicaLayerInfo.
 */
package esri.workflow.utils

object ReplicaDetails {
  implicit val fmt: play.api.libs.json.Format[ReplicaDetails] = play.api.libs.json.Json.format[ReplicaDetails]
}

case class ReplicaDetails(replicaVersion: String, layers: Seq[ReplicaLayerInfo])
