package esri.workflow.models

import esri.workflow.da.featureLayer.{StandardHitReader, StandardIndexable}
import play.api.libs.json.{Format, Json, OFormat}

/**
 * Progress of one step of a job. `stepDetails` holds `{"details": "<text>"}`, the text being the details
 * of the step's last `StepRunningMessage`.
 */
case class JobProgressRecord(jobId: String, stepId: String, stepDetails: Option[String] = None)

object JobProgressRecord {
  implicit val format: OFormat[JobProgressRecord] = Json.format[JobProgressRecord]

  /** The row of the job progress table. */
  val tableFormat: Format[JobProgressRecord] = StandardIndexable.tableFormat(format)

  implicit object Row extends StandardIndexable[JobProgressRecord] with StandardHitReader[JobProgressRecord]
}
