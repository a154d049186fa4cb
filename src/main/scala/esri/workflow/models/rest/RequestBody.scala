package esri.workflow.models.rest

import ai.x.play.json.Encoders._
import ai.x.play.json.Jsonx
import play.api.libs.json._

/**
  * Represents the body in an HTTP request
  * @param formData A list of values intended for 'form-data'
  * @param urlEncoded A list of values intended for 'x-www-urlencoded'
  * @param raw A raw body value such as JSON
  */
case class RequestBody(formData: Option[RequestBodyKeyValues], urlEncoded: Option[RequestBodyKeyValues], raw: Option[RequestRawBody])

object RequestBody {
  /**
   * The Jsonx macro needs the Encoders import and an implicit format for every field type in
   * scope.
   */
  implicit val format: Format[RequestBody] = Jsonx.formatCaseClass[RequestBody]
}
