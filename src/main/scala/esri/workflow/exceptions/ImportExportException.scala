/*
 * An import/export failure that always carries a name, because errorName is wrapped in Some; no
 * custom message is accepted.
 */
package esri.workflow.exceptions

case class ImportExportException(errorName: ErrorName, override val details: Option[Seq[String]] = None, cause: Throwable = null) extends WorkflowException(
  Helper.defaultMessage( null, cause, Some(errorName), details ),
  cause,
  Some(errorName),
  details
) {}
