/*
 * Reports workflow item errors as a WorkflowException; Helper.defaultMessage forms the message
 * from message, cause, name and details.
 */
package esri.workflow.exceptions

class WorkflowItemException(
  message: String = null,
  cause: Throwable = null,
  name: Option[ErrorName] = None,
  details: Option[Seq[String]] = None)
    extends WorkflowException(
      Helper.defaultMessage(message, cause, name, details),
      cause,
      name,
      details
    ) {
}

object WorkflowItemException {
  /**
   * Named form, leaving message and cause null.
   */
  def fromName( name: ErrorName, details: Option[Seq[String]] = None ) = new WorkflowItemException(
    name = Some(name),
    details = details
  )
}
