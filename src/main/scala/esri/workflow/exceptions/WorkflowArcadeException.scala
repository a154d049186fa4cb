/*
 * An empty marker trait: mixing it in only adds a type for matching.
 */
package esri.workflow.exceptions

trait WorkflowArcadeException
