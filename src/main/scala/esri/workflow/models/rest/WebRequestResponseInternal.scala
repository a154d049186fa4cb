/*
 * Holds the result of a web request step, together with the parsed request, headers, step outputs
 * and evaluated expression values.
 */
package esri.workflow.models.rest

import esri.workflow.models.steps.StepOutputs

case class WebRequestResponseInternal(status:Int, body:String, requestUrl:String, requestDetails:WebRequestParsed, headers:Seq[KeyValues], outputs:Option[StepOutputs], expressionValues:Option[Map[String,Any]] = None) {
  /**
   * Copies every field except expressionValues, which the public response type does not carry.
   */
  def asWebRequestResponse: WebRequestResponse = WebRequestResponse(status, body, requestUrl, requestDetails, headers, outputs)
}
