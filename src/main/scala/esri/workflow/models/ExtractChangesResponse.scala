/*
 * Carries an extract-changes HTTP reply's optional body, headers and content type.
 */
package esri.workflow.models

import play.api.libs.json.JsValue

case class ExtractChangesResponse(body: Option[JsValue], headers: Map[String, scala.collection.Seq[String]], contentType: Option[String])
