package esri.workflow.actors

/**
 * Payload of a [[Notification]] sent to the clients of a workflow item.
 */
trait NotificationMessage
