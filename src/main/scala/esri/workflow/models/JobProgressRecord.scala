package esri.workflow.models

import play.api.libs.json.{Format, Json}

/**
 * Progress of one step of a job. `stepDetails` holds `{"details": "<text>"}`, the text being the details
 * of the step's last `StepRunningMessage`.
 */
case class JobProgressRecord(jobId: String, stepId: String, stepDetails: Option[String] = None)

object JobProgressRecord {
  implicit val format: Format[JobProgressRecord] = Json.format[JobProgressRecord]
}
