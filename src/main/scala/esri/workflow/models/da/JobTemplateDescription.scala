/*
 * Holds a job template row in part: only its id, name and diagram id, so the row's default-job
 * columns are never read into it. `tableFormat` maps it to and from the table row, and `Row`
 * indexes and reads it in queries.
 */
package esri.workflow.models.da

import esri.workflow.da.featureLayer.{StandardHitReader, StandardIndexable}
import play.api.libs.json.{Format, Json, OFormat}

case class JobTemplateDescription(jobTemplateId: String, jobTemplateName: String, diagramId: Option[String])

object JobTemplateDescription {
  implicit val format: OFormat[JobTemplateDescription] = Json.format[JobTemplateDescription]

  /** The row of the job templates table, read in part. */
  val tableFormat: Format[JobTemplateDescription] = StandardIndexable.tableFormat(format)

  implicit object Row extends StandardIndexable[JobTemplateDescription] with StandardHitReader[JobTemplateDescription]
}
