package esri.workflow.exceptions

/**
 * Indicates that the step execution did not complete successfully.  That is, the execute method returned
 * a StepExecutionResult.Failure.  This will contain the error message returned by the step.
 */
case class StepExecutionException(failureMessage: String) extends Exception(Helper.stepMessage(failureMessage))
