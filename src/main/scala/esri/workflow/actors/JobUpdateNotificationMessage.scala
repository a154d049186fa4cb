/*
 * Notifies that a job's properties changed, carrying the job id and the grouped changes as JSON.
 */
package esri.workflow.actors

import play.api.libs.json.{Format, Json}

object JobUpdateNotificationMessage { implicit val format: Format[JobUpdateNotificationMessage] = Json.format[JobUpdateNotificationMessage] }
case class JobUpdateNotificationMessage
  (jobId:String,properties:PropertyUpdates) extends JobNotification
