package esri.workflow.exceptions

/**
 * Access to the workflow item is refused (e.g. the token does not belong to the item's org).
 */
class WorkflowAccessException(
  message: String = null,
  cause: Throwable = null,
  name: Option[ErrorName] = None,
  details: Option[Seq[String]] = None)
    extends WorkflowException(message, cause, name, details)

object WorkflowAccessException {
  def fromName(name: ErrorName, details: Option[Seq[String]] = None) = new WorkflowAccessException(name = Some(name), details = details)
}
