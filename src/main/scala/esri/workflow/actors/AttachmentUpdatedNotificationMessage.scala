/*
 * Reports changes to a job's attachments: adds and updates as attachment descriptions, deletes as
 * plain strings, each list optional, serialized through the derived format.
 */
package esri.workflow.actors

import esri.workflow.models.rest.JobAttachmentDescription
import play.api.libs.json._

object AttachmentUpdatedNotificationMessage { implicit val format: Format[AttachmentUpdatedNotificationMessage] = Json.format[AttachmentUpdatedNotificationMessage] }
case class AttachmentUpdatedNotificationMessage
  (jobId:String,
   adds:Option[Seq[JobAttachmentDescription]],
   updates:Option[Seq[JobAttachmentDescription]],
   deletes:Option[Seq[String]]) extends JobNotification
