package esri.workflow.models.steps

import esri.workflow.exceptions.WorkflowException

/**
 * With no fields, all instances compare equal and carry nothing beyond their type.
 */
case class StepNotSupportedOnlineException() extends WorkflowException
