/*
 * Models a request auth API key whose value is optional, with a JSON format and a constructor for
 * a known value.
 */
package esri.workflow.models.rest

import ai.x.play.json.Encoders.encoder
import play.api.libs.json._

object RequestAuthAPIKey {
  implicit val format: Format[RequestAuthAPIKey] = ai.x.play.json.Jsonx.formatCaseClass[RequestAuthAPIKey]
  /**
   * Wraps the string in Some, so a missing value comes only from the case-class constructor or
   * JSON.
   */
  def apply(key: String, value: String, addedTo: RequestAuthAPIKeyAddedTo): RequestAuthAPIKey =
    RequestAuthAPIKey(key, Some(value), addedTo)
}

case class RequestAuthAPIKey(key: String, value: Option[String], addedTo: RequestAuthAPIKeyAddedTo)
