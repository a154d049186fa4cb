package esri.workflow.exceptions

/**
 * A workflow diagram is inconsistent (e.g. a converted step cannot be found).
 */
case class InvalidDiagramException(msg: String) extends WorkflowException(msg)
