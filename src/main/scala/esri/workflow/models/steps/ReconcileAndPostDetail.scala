/*
 * Pairs a status URL with the cleanup details for a reconcile-and-post run, and reads and writes
 * both as JSON.
 */
package esri.workflow.models.steps

import play.api.libs.json.{Format, Json}

case class ReconcileAndPostDetail(
  statusUrl: String,
  cleanupInfo: ReconcileCleanupInfo
)
object ReconcileAndPostDetail {
  implicit val fmt: Format[ReconcileAndPostDetail] = Json.format[ReconcileAndPostDetail]
}
