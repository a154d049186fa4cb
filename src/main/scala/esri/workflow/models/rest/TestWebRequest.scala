/*
 * Pairs a WebRequest with an optional job id and gives it a JSON format in which a missing jobId
 * reads as None.
 */
package esri.workflow.models.rest

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

object TestWebRequest {
  implicit val format: Format[TestWebRequest] = Jsonx.formatCaseClassUseDefaults[TestWebRequest]
}

case class TestWebRequest(webRequest: WebRequest, jobId: Option[String] = None)
