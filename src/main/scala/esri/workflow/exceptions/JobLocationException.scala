package esri.workflow.exceptions

/**
 * The job has no location, or its location cannot be read.
 */
class JobLocationException(
  message: String = null,
  cause: Throwable = null,
  name: Option[ErrorName] = None,
  details: Option[Seq[String]] = None)
    extends WorkflowException(message, cause, name, details)
