/*
 * Pairs a raw request body string with its content type, readable and writable as Play JSON.
 */
package esri.workflow.models.rest

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class RequestRawBody(content: String, contentType: String)
/**
 * The Jsonx-derived format uses the field names as JSON keys: content and contentType.
 */
object RequestRawBody { implicit val format: Format[RequestRawBody] = Jsonx.formatCaseClass[RequestRawBody] }
