package esri.workflow.models.steps

import play.api.libs.json.{Format, Json}

/** One named output value of a step; `encoded` marks a value taken as is from a response. */
case class DefaultStepOutput(value: Option[String], name: Option[String], encoded: Option[Boolean] = None)

object DefaultStepOutput {
  implicit val format: Format[DefaultStepOutput] = Json.format[DefaultStepOutput]
}

/** What a finished step hands on: its outputs, a default value and the id of a comment it added. */
case class StepOutputs(outputs: Option[Seq[DefaultStepOutput]] = None,
                       defaultValue: Option[String] = None,
                       commentId: Option[String] = None)

object StepOutputs {
  implicit val format: Format[StepOutputs] = Json.format[StepOutputs]
}
