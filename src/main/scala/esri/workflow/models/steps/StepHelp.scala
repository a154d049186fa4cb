package esri.workflow.models.steps

import play.api.libs.json.{Format, Json}

/** Help shown with a step's request for input. */
case class StepHelp(helpText: Option[String] = None, helpLink: Option[String] = None, encodeHelpLink: Option[Boolean] = None)

object StepHelp {
  implicit val format: Format[StepHelp] = Json.format[StepHelp]
}
