/*
 * Reports that a web request limit was reached, with the message built by Helper.defaultMessage.
 * It also mixes in BadRequestException, so it matches wherever that trait is tested.
 */
package esri.workflow.exceptions

class WebRequestLimitReachedException(
  message: String = null,
  cause: Throwable = null,
  name: Option[ErrorName] = None,
  details: Option[Seq[String]] = None)
    extends WorkflowException(
      Helper.defaultMessage(message, cause, name, details),
      cause,
      name,
      details
    )
    with BadRequestException

object WebRequestLimitReachedException {
  /**
   * Named form; message and cause stay null.
   */
  def fromName( name: ErrorName, details: Option[Seq[String]] = None ) = new WebRequestLimitReachedException(
    name = Some(name),
    details = details
  )
}
