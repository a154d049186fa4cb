package esri.workflow.exceptions

/**
 * The portal refused a scheduled task because the org's task limit is reached.
 */
class PortalTaskLimitException(
  message: String = null,
  cause: Throwable = null,
  name: Option[ErrorName] = None,
  details: Option[Seq[String]] = None)
    extends WorkflowException(message, cause, name, details)
