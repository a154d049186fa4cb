package esri.workflow.exceptions

/**
 * Indicate that the given resource is missing.  The resource can be requested by the user, such as a specific
 * flow, or the resource can be requested internally, such as a file that is missing.
 */
class ResourceNotFound(
  message: String = null,
  cause: Throwable = null,
  name: Option[ErrorName] = None,
  details: Option[Seq[String]] = None)
    extends WorkflowException(Helper.defaultMessage(message, cause, name, details), cause, name, details)
    with MissingItemException {
}

/**
 * Shares MissingItemException with MissingWorkflowItemException, so both match the same handlers.
 */
object ResourceNotFound {
  def fromName( name: ErrorName, details: Option[Seq[String]] = None ) = new ResourceNotFound(
    name = Some(name),
    details = details
  )
}
