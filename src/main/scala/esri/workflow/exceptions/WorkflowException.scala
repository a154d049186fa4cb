package esri.workflow.exceptions

/**
 * Base of the workflow exceptions. A null message is derived from the name and details (see
 * [[Helper.defaultMessage]]).
 */
class WorkflowException(
  message: String = null,
  cause: Throwable = null,
  val name: Option[ErrorName] = None,
  val details: Option[Seq[String]] = None)
    extends Exception(Helper.defaultMessage(message, cause, name, details), cause)

object WorkflowException {
  def fromName(name: ErrorName, details: Option[Seq[String]] = None): WorkflowException =
    new WorkflowException(name = Some(name), details = details)
}
