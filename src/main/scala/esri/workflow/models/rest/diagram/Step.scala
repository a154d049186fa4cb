package esri.workflow.models.rest.diagram

import esri.workflow.models.rest.AssignedType
import play.api.libs.json.{Format, JsValue, Json}

/**
 * What a step does: its step type (one of `WorkflowConstants.StepTypes`) and its arguments as JSON.
 */
case class StepAction(actionType: String, args: Option[JsValue])

object StepAction {
  implicit val format: Format[StepAction] = Json.format[StepAction]
}

/**
 * A path out of a step: the next step and who the next step is assigned to.
 */
case class StepPath(nextStep: String, assignedType: AssignedType, assignedTo: Option[String])

object StepPath {
  implicit val format: Format[StepPath] = Json.format[StepPath]
}

/**
 * A step of a workflow diagram.
 */
case class Step(id: String, name: String, action: StepAction, paths: Seq[StepPath])

object Step {
  implicit val format: Format[Step] = Json.format[Step]
}
