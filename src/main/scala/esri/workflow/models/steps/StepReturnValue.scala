package esri.workflow.models.steps

/** Return values of a finished step; the diagram's paths are chosen by them. */
object StepReturnValue {
  val STEP_SUCCESS = "success"
  val STEP_FAILED = "failed"
}
