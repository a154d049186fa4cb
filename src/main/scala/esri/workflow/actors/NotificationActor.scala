package esri.workflow.actors

import javax.inject.Inject

import esri.workflow.actors.NotificationActor.SendNotification
import org.apache.pekko.actor.Actor

object NotificationActor {
  /** Fire-and-forget: deliver `notification` to the clients of workflow item `itemId`. */
  case class SendNotification(itemId: String, notification: Notification)
}

/**
 * Bound as "notificationActor". Publishes every [[SendNotification]] on the actor system's event stream,
 * where the client channels of a workflow item subscribe; replies nothing.
 */
class NotificationActor @Inject()() extends Actor {
  override def receive: Receive = {
    case msg: SendNotification => context.system.eventStream.publish(msg)
  }
}
