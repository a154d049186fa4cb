package esri.workflow.exceptions

/**
 * Thrown when a given schedule can not be parsed into a valid Schedule object
 *
 * This exception should NEVER be used in the web project
 */
class InvalidScheduleInternalException( msg:String ) extends WorkflowInternalException(msg)

object InvalidScheduleInternalException {
  /**
   * The cause is always null.
   */
  def apply( msg: String ) = new InvalidScheduleInternalException(msg)
}
