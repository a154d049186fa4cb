package esri.workflow.exceptions

/**
 * Indicates that a query to AGO produced an unexpected response.  Typically, the response did
 * not contain a response body at all.
 */
class UnexpectedResultsException(
  message: String = null,
  cause: Throwable = null,
  name: Option[ErrorName] = None,
  details: Option[Seq[String]] = None )
    extends WorkflowException(Helper.defaultMessage(message, cause, name, details), cause, name, details)
    with BadRequestException {
}

/**
 * Mixes in BadRequestException, so it is handled like WebRequestLimitReachedException.
 */
object UnexpectedResultsException {
  def fromName( name: ErrorName, details: Option[Seq[String]] = None ) = new UnexpectedResultsException(
    name = Some(name),
    details = details
  )
}
