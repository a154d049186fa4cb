/*
 * Notifies that a job's location was added, updated or deleted, serialized through the enum's JSON
 * format.
 */
package esri.workflow.actors

import play.api.libs.json._

object LocationUpdatedNotificationMessage { implicit val format: Format[LocationUpdatedNotificationMessage] = Json.format[LocationUpdatedNotificationMessage] }
case class LocationUpdatedNotificationMessage(jobId:String,updateType:LocationUpdateType) extends JobNotification
