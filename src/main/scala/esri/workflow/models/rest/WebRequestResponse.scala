/*
 * Models a web request's result (status, body, URL, parsed request details, headers and optional
 * step outputs) with a JSON format.
 */
package esri.workflow.models.rest

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import esri.workflow.models.steps.StepOutputs

import play.api.libs.json._

case class WebRequestResponse(status: Int, body: String, requestUrl: String, requestDetails: WebRequestParsed, headers: Seq[KeyValues], outputs: Option[StepOutputs])

object WebRequestResponse{

  /**
   * Jsonx derives reads and writes from the case class fields, using the imported encoder to name
   * the JSON keys.
   */
  implicit val format: Format[WebRequestResponse] = Jsonx.formatCaseClass[WebRequestResponse]
}
