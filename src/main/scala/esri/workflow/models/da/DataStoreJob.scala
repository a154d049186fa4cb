package esri.workflow.models.da

import esri.workflow.da.featureLayer.{StandardHitReader, StandardIndexable}
import esri.workflow.models.rest.AssignedType
import play.api.libs.json.{Format, Json}

/**
 * A job row. `diagram` and `diagramVersion` name the diagram version the job runs on.
 */
case class DataStoreJob(jobId: String,
                        jobName: String,
                        jobTemplateId: Option[String],
                        assignedType: Option[AssignedType],
                        assignedTo: Option[String],
                        diagram: String,
                        diagramVersion: Int,
                        activeVersions: Seq[DataStoreActiveVersion] = Nil)

object DataStoreJob {
  implicit val format: Format[DataStoreJob] = Json.format[DataStoreJob]

  /** The row of the jobs table: `activeVersions` held as JSON text (none when null). */
  val tableFormat: Format[DataStoreJob] =
    StandardIndexable.tableFormat(Json.using[Json.WithDefaultValues].format[DataStoreJob], "activeVersions")

  implicit object Row extends StandardIndexable[DataStoreJob] with StandardHitReader[DataStoreJob]
}
