package esri.workflow.exceptions

/**
 * An argument of the request or of a step is missing or invalid.
 */
class InvalidArgumentException(
  message: String = null,
  cause: Throwable = null,
  name: Option[ErrorName] = None,
  details: Option[Seq[String]] = None)
    extends WorkflowException(message, cause, name, details)
    with BadRequestException

object InvalidArgumentException {
  def apply(message: String) = new InvalidArgumentException(message)

  def fromName(name: ErrorName, details: Option[Seq[String]] = None) = new InvalidArgumentException(name = Some(name), details = details)
}
