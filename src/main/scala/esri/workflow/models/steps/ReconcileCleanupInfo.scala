/*
 * Carries the URL, version id and name, and session id kept for cleanup, and reads and writes them
 * as JSON.
 */
package esri.workflow.models.steps

import play.api.libs.json.{Format, Json}

case class ReconcileCleanupInfo(
  url: String,
  versionId: String,
  versionName: String,
  sessionId: String
)
object ReconcileCleanupInfo {
  implicit val fmt: Format[ReconcileCleanupInfo] = Json.format[ReconcileCleanupInfo]
}
