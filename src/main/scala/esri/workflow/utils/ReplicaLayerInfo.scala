/*
 * Carries one integer id, with a macro-derived play-json Format in its companion for JSON
 * conversion.
 */
package esri.workflow.utils

import play.api.libs.json.{Format, Json}

case class ReplicaLayerInfo(
													 id:Int
												 )
object ReplicaLayerInfo {
	implicit val fmt: Format[ReplicaLayerInfo] = Json.format[ReplicaLayerInfo]
}
