/*
 * Models the auth block of a REST request and gives it a Play JSON format.
 */
package esri.workflow.models.rest

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

//"auth": {
//  "apiKey":{...} ?
//  "credentials":{"username":"","password":""} ?
//  "authorizationType": RequestAuthType
//  "tokenRequest":{...}  ?
//}

object RequestAuth {
  /**
   * Jsonx derives the Format from the case class fields, so each field name is also its JSON key.
   */
  implicit val format: Format[RequestAuth] = Jsonx.formatCaseClass[RequestAuth]
}

/**
 * Only authorizationType is always present; the other three fields are Options, and tokenRequest
 * defaults to None.
 */
case class RequestAuth(apiKey: Option[RequestAuthAPIKey],
                       credentials: Option[RequestCredentials],
                       authorizationType: RequestAuthType,
                       tokenRequest: Option[WebRequest] = None)
