/*
 * Holds one extract-changes job status; the monitor polls on status and fetches resultUrl once it
 * is complete.
 */
package esri.workflow.models

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class ExtractChangesJobResponse(responseType: Option[String], status: String, resultUrl: Option[String])
object ExtractChangesJobResponse {
  implicit val format: Format[ExtractChangesJobResponse] = Jsonx.formatCaseClass[ExtractChangesJobResponse]
}
