/*
 * Reports invalid email content as a NotificationServiceException, forwarding the raw message so
 * the parent applies Helper.defaultMessage to it.
 */
package esri.workflow.exceptions

class InvalidEmailContentException(
  message: String = null,
  cause: Throwable = null,
  val errorName: Option[ErrorName] = None,
  details: Option[Seq[String]] = None)
    extends NotificationServiceException(
      message,
      cause,
      errorName,
      details
    )

object InvalidEmailContentException {
  /**
   * Builds from a name only; message and cause remain null, so the parent's default message
   * applies.
   */
  def fromName( errorName: ErrorName, details: Option[Seq[String]] = None ): InvalidEmailContentException
  = new InvalidEmailContentException( errorName = Some(errorName), details = details )
}
