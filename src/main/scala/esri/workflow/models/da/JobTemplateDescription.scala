package esri.workflow.models.da

import esri.workflow.da.featureLayer.{StandardHitReader, StandardIndexable}
import play.api.libs.json.{Format, Json}

case class JobTemplateDescription(jobTemplateId: String, jobTemplateName: String, diagramId: Option[String])

object JobTemplateDescription {
  implicit val format: Format[JobTemplateDescription] = Json.format[JobTemplateDescription]

  /** The row of the job templates table, read in part. */
  val tableFormat: Format[JobTemplateDescription] = StandardIndexable.tableFormat(Json.format[JobTemplateDescription])

  implicit object Row extends StandardIndexable[JobTemplateDescription] with StandardHitReader[JobTemplateDescription]
}
