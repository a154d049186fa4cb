package esri.workflow.models.da

import esri.workflow.da.featureLayer.{StandardHitReader, StandardIndexable}
import esri.workflow.models.rest.ActivityTypeName
import esri.workflow.models.steps.StepOutputs
import play.api.libs.json.{Format, Json, OFormat}

/**
 * Outputs an action (such as a webhook that creates a job) produced for a job.
 */
case class JobActionOutput(jobId: String, activityType: ActivityTypeName, outputs: StepOutputs)

object JobActionOutput {
  implicit val format: OFormat[JobActionOutput] = Json.format[JobActionOutput]

  /** The row of the job action outputs table: `outputs` held as JSON text. */
  val tableFormat: Format[JobActionOutput] = StandardIndexable.tableFormat(format, "outputs")

  implicit object Row extends StandardIndexable[JobActionOutput] with StandardHitReader[JobActionOutput]
}
