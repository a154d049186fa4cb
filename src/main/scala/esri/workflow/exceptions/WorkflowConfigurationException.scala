/*
 * Reports workflow configuration errors as a WorkflowException, with message, cause, name and
 * details all passed through Helper.defaultMessage.
 */
package esri.workflow.exceptions

class WorkflowConfigurationException(
  message: String = null,
  cause: Throwable = null,
  name: Option[ErrorName] = None,
  details: Option[Seq[String]] = None)
    extends WorkflowException(
      Helper.defaultMessage(message, cause, name, details),
      cause,
      name,
      details
    ) {
}

object WorkflowConfigurationException {
  /**
   * Named form, leaving message and cause null.
   */
  def fromName( name: ErrorName, details: Option[Seq[String]] = None ) = new WorkflowConfigurationException(
    name = Some(name),
    details = details
  )
}
