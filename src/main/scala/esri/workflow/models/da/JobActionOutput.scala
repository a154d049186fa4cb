package esri.workflow.models.da

import esri.workflow.models.rest.ActivityTypeName
import esri.workflow.models.steps.StepOutputs
import play.api.libs.json.{Format, Json}

/**
 * Outputs an action (such as a webhook that creates a job) produced for a job.
 */
case class JobActionOutput(jobId: String, activityType: ActivityTypeName, outputs: StepOutputs)

object JobActionOutput {
  implicit val format: Format[JobActionOutput] = Json.format[JobActionOutput]
}
