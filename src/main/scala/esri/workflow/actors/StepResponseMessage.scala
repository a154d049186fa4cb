package esri.workflow.actors

/**
 * A client's answer to a step that asked for information.
 */
trait StepResponseMessage
