/*
 * Describes one HTTP call as data: its method type, base URL, optional parameters, headers, body,
 * authorization, attachment, output values and retry settings, with a Play JSON format to read and
 * write it.
 */
package esri.workflow.models.rest

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import esri.workflow.models.steps.AsyncArgs
import play.api.libs.json.Format

/**
 * Only requestType and baseUrl must be given; every other part defaults to None, and isAsync
 * defaults to false.
 */
case class WebRequest(requestType: RequestType,
                      baseUrl: String,
                      queryParams: Option[Seq[KeyValues]] = None,
                      pathParams: Option[Seq[KeyValues]] = None,
                      headers: Option[Seq[KeyValues]] = None,
                      body: Option[RequestBody] = None,
                      authorization: Option[RequestAuth] = None,
                      attachment: Option[RequestAttachment] = None,
                      outputValues: Option[Seq[KeyValues]] = None,
                      isAsync: Boolean = false,
                      retrySettings: Option[WebRequestRetrySettings] = None
                     ) extends AsyncArgs

object WebRequest {

  /**
   * Derived at compile time from the case-class fields, so each nested field type needs its own
   * implicit Format in scope here.
   */
  implicit val format: Format[WebRequest] = Jsonx.formatCaseClass[WebRequest]

}
