package esri.workflow.models.da

import play.api.libs.json.{Format, Json}

case class JobTemplateDescription(jobTemplateId: String, jobTemplateName: String, diagramId: Option[String])

object JobTemplateDescription {
  implicit val format: Format[JobTemplateDescription] = Json.format[JobTemplateDescription]
}
