/*
 * Reports an invalid email as a NotificationServiceException, forwarding message, cause, name and
 * details unchanged to the parent.
 */
package esri.workflow.exceptions

class InvalidEmailException(
  message: String = null,
  cause: Throwable = null,
  errorName: Option[ErrorName] = None,
  details: Option[Seq[String]] = None)
    extends NotificationServiceException(
      message,
      cause,
      errorName,
      details
    )

object InvalidEmailException {
  /**
   * Named form: message and cause are left null, so the parent's default message applies.
   */
  def fromName( errorName: ErrorName, details: Option[Seq[String]] = None ): InvalidEmailException = new InvalidEmailException( errorName = Some(errorName), details = details )
}
