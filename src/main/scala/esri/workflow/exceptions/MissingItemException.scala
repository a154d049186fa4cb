package esri.workflow.exceptions

/**
 * Marker trait for exceptions raised when a requested item or resource does not exist.
 */
trait MissingItemException
