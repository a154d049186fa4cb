/*
 * A data-store failure whose fromName factory leaves message and cause null, so its text comes
 * entirely from the error name and details.
 */
package esri.workflow.exceptions

/**
 * Reading or writing the workflow item's data store failed.
 */
class WorkflowDataStoreException(
  message: String = null,
  cause: Throwable = null,
  name: Option[ErrorName] = None,
  details: Option[Seq[String]] = None)
    extends WorkflowException(message, cause, name, details)

object WorkflowDataStoreException {
  def fromName(name: ErrorName, details: Option[Seq[String]] = None) = new WorkflowDataStoreException(name = Some(name), details = details)
}
