package esri.workflow.actors

/**
 * Notification payload about one job.
 */
trait JobNotification extends NotificationMessage {
  def jobId: String
}
