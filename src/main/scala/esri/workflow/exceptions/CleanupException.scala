/*
 * Reports cleanup failures as a WorkflowException whose message goes through Helper.defaultMessage
 * together with cause, name and details.
 */
package esri.workflow.exceptions

class CleanupException(
  message: String = null,
  cause: Throwable = null,
  name: Option[ErrorName] = None,
  details: Option[Seq[String]] = None
) extends WorkflowException(
  Helper.defaultMessage( message, cause, name, details ),
  cause,
  name,
  details
) {}

object CleanupException {
  /**
   * Computes the message from name and details up front, with no cause, before constructing the
   * exception.
   */
  def fromName(name: ErrorName, details: Option[Seq[String]] = None): WorkflowException = new CleanupException(
    message = Helper.defaultMessage( null, null, Some(name), details ),
    name = Some(name),
    details = details
  )
}
