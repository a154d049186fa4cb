package esri.workflow.models.rest.diagram

import play.api.libs.json.{Format, Json}

/**
 * A text note placed on a workflow diagram.
 */
case class Annotation(id: String, text: String)

object Annotation {
  implicit val format: Format[Annotation] = Json.format[Annotation]
}
