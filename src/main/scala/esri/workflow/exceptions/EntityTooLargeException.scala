/*
 * Defines the workflow error raised when an entity exceeds an allowed size.
 */
package esri.workflow.exceptions

case class EntityTooLargeException(msg: String) extends WorkflowException(msg)
