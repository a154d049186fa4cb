package esri.workflow.models.steps

import esri.workflow.actors.{StepInfoRequiredMessage, StepResponseMessage}
import esri.workflow.models.rest.AssignedType
import org.apache.pekko
import play.api.libs.json.JsObject

import scala.concurrent.duration.FiniteDuration

case class AssignmentDetails(
  stepId: String,
  assignedTo: Option[String],
  assignmentType: AssignedType,
  forceGroupAssignment: Boolean,
)

/**
 * Binds these args to the given original sender, yielding the variant that carries both.
 */
trait CheckStatusMessageArgs[A] extends CheckStatusMessage {
  def withSender(originalSender: pekko.actor.ActorRef): CheckStatusMessageArgsWithSender[A]
}

trait CheckStatusMessageArgsWithSender[A] extends CheckStatusMessageWithSender {
  val args: A
  val waitDuration: FiniteDuration
}

/** A status check as the timer keeps it, without the actor that receives the step's answers. */
trait CheckStatusMessage {
  def withSender(originalSender: pekko.actor.ActorRef): CheckStatusMessageWithSender
}

/** A status check delivered to the step; answers go to `originalSender`. */
trait CheckStatusMessageWithSender {
  def stepExecutionInfo: StepExecutionInfo
  def originalSender: pekko.actor.ActorRef
}

/** Start the step. */
case class StepExecuteMessage(stepExecutionInfo: StepExecutionInfo, jsonArgs: Option[JsObject], stepHelp: StepHelp = StepHelp())

/** Ask the step again for the input it needs from the user. */
case class GetInfoRequiredMessage(stepExecutionInfo: StepExecutionInfo, jsonArgs: Option[JsObject], stepHelp: StepHelp = StepHelp())

/** The user's answer to a step that asked for input. */
case class StepInfoReceivedMessage(stepExecutionInfo: StepExecutionInfo, response: StepResponseMessage, jsonArgs: Option[JsObject])

/** Stop the step (cancel its pending work). */
case class StepStopMessage(stepExecutionInfo: StepExecutionInfo)

/** Resume watching a step whose pending work may have lost its timer. */
case class StepRefreshMessage(stepExecutionInfo: StepExecutionInfo, jsonArgs: Option[JsObject])

/** The step is running; `details` (if any) is kept with its progress record for a later refresh. */
case class StepRunningMessage(stepExecutionInfo: StepExecutionInfo,
                              allowedActions: AllowedAction.AllowedActions,
                              details: Option[String] = None)

/** The step needs input from the user. */
case class StepInfoNeededMessage(stepExecutionInfo: StepExecutionInfo, message: StepInfoRequiredMessage)

case class StepFinishedMessage(stepExecutionInfo: StepExecutionInfo,
                               returnValue: String = StepReturnValue.STEP_SUCCESS,
                               stepOutputs: Option[StepOutputs] = None,
                               pathAssignmentOverride: Option[AssignmentDetails] = None)

/** The step failed; `messageCode` names the error. */
case class StepErrorMessage(stepExecutionInfo: StepExecutionInfo, messageCode: String)

case class StepCancelledMessage(stepExecutionInfo: StepExecutionInfo)

case class StepPausedMessage(stepExecutionInfo: StepExecutionInfo)

/** A step's outcome handed to itself before it answers. */
case class StepResultMessage(result: Either[StepErrorMessage, StepFinishedMessage])
