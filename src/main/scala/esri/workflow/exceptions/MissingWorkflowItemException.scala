package esri.workflow.exceptions

/**
 * Indicates that the given item is missing.  This is usually used when an item is expected, but not there.
 */
class MissingWorkflowItemException(
  message: String = null,
  cause: Throwable = null,
  name: Option[ErrorName] = None,
  details: Option[Seq[String]] = None)
    extends WorkflowException(Helper.defaultMessage(message, cause, name, details), cause, name, details)
    with MissingItemException

/**
 * Mixes in MissingItemException, so handlers matching that trait catch this type along with
 * ResourceNotFound.
 */
object MissingWorkflowItemException {
  /**
   * Factory without `new`. It has the same defaults as the constructor, and the message is still
   * defaulted there.
   */
  def apply(
    message: String = null,
    cause: Throwable = null,
    name: Option[ErrorName] = None,
    details: Option[Seq[String]] = None ) = new MissingWorkflowItemException(message, cause, name, details)

  /**
   * Message and cause stay null, so the text is derived from the name and details.
   */
  def fromName( name: ErrorName, details: Option[Seq[String]] = None ) = new MissingWorkflowItemException(
    name = Some(name),
    details = details
  )
}
