/*
 * Signals that an import produced the item with the given id, serialized through the derived JSON
 * format.
 */
package esri.workflow.actors

import play.api.libs.json._

object ImportCompletedNotificationMessage { implicit val format: Format[ImportCompletedNotificationMessage] = Json.format[ImportCompletedNotificationMessage] }
case class ImportCompletedNotificationMessage(itemId:String) extends NotificationMessage
