package esri.workflow.exceptions

/**
 * Thrown when a given schedule can not be parsed into a valid Schedule object
 *
 * This exception should NEVER be used in the web project
 */
class InvalidScheduleInternalException( msg:String ) extends WorkflowInternalException(msg: String)

object InvalidScheduleInternalException {
  /**
   * `msg: String` is a type ascription, not a named argument. The cause is always null.
   */
  def apply( msg: String ) = new InvalidScheduleInternalException(msg: String)
}
