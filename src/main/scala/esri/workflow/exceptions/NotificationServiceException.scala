/*
 * Base for notification-service errors that passes message, cause, name and details through
 * Helper.defaultMessage; InvalidEmailException and InvalidEmailContentException rely on it for
 * their message.
 */
package esri.workflow.exceptions

class NotificationServiceException(
  message: String = null,
  cause: Throwable = null,
  errorName: Option[ErrorName] = None,
  details: Option[Seq[String]] = None)
    extends WorkflowException(
      Helper.defaultMessage(message, cause, errorName, details),
      cause,
      errorName,
      details
    )

object NotificationServiceException {
  /**
   * Named form with null message and cause.
   */
  def fromName( errorName: ErrorName, details: Option[Seq[String]] = None ): NotificationServiceException = new NotificationServiceException( errorName = Some(errorName), details = details )
}
