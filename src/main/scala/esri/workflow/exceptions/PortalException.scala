package esri.workflow.exceptions

/**
 * The portal refused a request or answered with something unusable.
 */
class PortalException(
  message: String = null,
  cause: Throwable = null,
  name: Option[ErrorName] = None,
  details: Option[Seq[String]] = None)
    extends WorkflowException(message, cause, name, details)

object PortalException {
  def apply(message: String) = new PortalException(message)

  def fromName(name: ErrorName, details: Option[Seq[String]] = None) = new PortalException(name = Some(name), details = details)
}
