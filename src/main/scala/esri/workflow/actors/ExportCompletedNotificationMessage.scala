/*
 * Signals that an export finished, naming the export and its item, serialized through the derived
 * JSON format.
 */
package esri.workflow.actors

import play.api.libs.json._

object ExportCompletedNotificationMessage { implicit val format: Format[ExportCompletedNotificationMessage] = Json.format[ExportCompletedNotificationMessage] }
case class ExportCompletedNotificationMessage(exportId:String,itemId:String) extends NotificationMessage
