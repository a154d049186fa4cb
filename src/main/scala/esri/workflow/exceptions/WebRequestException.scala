/*
 * Reports web request failures as a WorkflowException, with the message run through
 * Helper.defaultMessage alongside cause, name and details.
 */
package esri.workflow.exceptions

class WebRequestException(
  message: String = null,
  cause: Throwable = null,
  name: Option[ErrorName] = None,
  details: Option[Seq[String]] = None
) extends WorkflowException(
  Helper.defaultMessage(message, cause, name, details),
  cause,
  name,
  details
) {
}

object WebRequestException {
  /**
   * Named form; message and cause stay null.
   */
  def fromName(name: ErrorName, details:Option[Seq[String]] = None) = new WebRequestException(
    name = Some(name),
    details = details
  )
}
