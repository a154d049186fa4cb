package esri.workflow.exceptions

/**
 * The org has no licence for the requested operation.
 */
class WorkflowNotLicensedException(
  message: String = null,
  cause: Throwable = null,
  name: Option[ErrorName] = None,
  details: Option[Seq[String]] = None)
    extends WorkflowException(message, cause, name, details)
