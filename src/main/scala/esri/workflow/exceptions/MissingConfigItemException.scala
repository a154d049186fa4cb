package esri.workflow.exceptions

/**
 * A configuration item needed for the operation (e.g. an SMTP setting) is not set.
 */
class MissingConfigItemException(
  message: String = null,
  cause: Throwable = null,
  name: Option[ErrorName] = None,
  details: Option[Seq[String]] = None)
    extends WorkflowException(message, cause, name, details)

object MissingConfigItemException {
  def fromName(name: ErrorName, details: Option[Seq[String]] = None) = new MissingConfigItemException(name = Some(name), details = details)
}
