package esri.workflow.models.da

import esri.workflow.models.rest.AssignedType
import esri.workflow.da.featureLayer.{StandardHitReader, StandardIndexable}
import play.api.libs.json.{Format, Json, OFormat}

/**
 * A job template row: the diagram its jobs run and the defaults of a new job.
 */
case class DataStoreJobTemplate(jobTemplateId: String,
                                jobTemplateName: String,
                                diagramId: Option[String],
                                description: Option[String],
                                defaultJobName: Option[String],
                                defaultAssignedType: Option[AssignedType],
                                defaultAssignedTo: Option[String])

object DataStoreJobTemplate {
  implicit val format: OFormat[DataStoreJobTemplate] = Json.format[DataStoreJobTemplate]

  /** The row of the job templates table. */
  val tableFormat: Format[DataStoreJobTemplate] = StandardIndexable.tableFormat(format)

  implicit object Row extends StandardIndexable[DataStoreJobTemplate] with StandardHitReader[DataStoreJobTemplate]
}
