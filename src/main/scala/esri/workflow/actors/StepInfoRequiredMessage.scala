package esri.workflow.actors

import esri.workflow.models.steps.{StepExecutionInfo, StepInfoNeededMessage}

/**
 * Payload by which a step asks the user for input; its help text and link can be replaced before it is sent.
 */
trait StepInfoRequiredMessage {
  def withHelpText(newHelpText: Option[String]): StepInfoRequiredMessage

  def withHelpLink(newHelpLink: Option[String]): StepInfoRequiredMessage
}

object StepInfoRequiredMessage {
  /** The step's reply carrying the request for input. */
  def apply(stepExecutionInfo: StepExecutionInfo, message: StepInfoRequiredMessage): StepInfoNeededMessage =
    StepInfoNeededMessage(stepExecutionInfo, message)
}
