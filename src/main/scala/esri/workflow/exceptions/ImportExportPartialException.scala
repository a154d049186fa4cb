/*
 * Like ImportExportException but with no details; the name is always set.
 */
package esri.workflow.exceptions

case class ImportExportPartialException(errorName: ErrorName, cause: Throwable = null) extends WorkflowException(
  Helper.defaultMessage( null, cause, Some(errorName) ),
  cause,
  Some(errorName)
) {}
