package esri.workflow.models.da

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
                        activeVersions: Seq[DataStoreActiveVersion])

object DataStoreJob {
  implicit val format: Format[DataStoreJob] = Json.format[DataStoreJob]
}
