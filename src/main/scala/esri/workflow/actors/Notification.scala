package esri.workflow.actors

/**
 * A message for the clients of a workflow item: its kind and its payload.
 */
case class Notification(messageType: MessageType, message: NotificationMessage)
