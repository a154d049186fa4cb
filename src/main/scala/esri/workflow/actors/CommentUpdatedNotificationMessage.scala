/*
 * Notifies that comments were added to a job and serializes them through JobComment's REST writes,
 * placed in implicit scope for the Jsonx-derived case class format.
 */
package esri.workflow.actors

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import esri.workflow.models.rest._
import play.api.libs.json._

object CommentUpdatedNotificationMessage {
  implicit val jobCommentFormat: Writes[JobComment] = JobComment.restWrites
  implicit val format: Format[CommentUpdatedNotificationMessage] = Jsonx.formatCaseClass[CommentUpdatedNotificationMessage]
}
case class CommentUpdatedNotificationMessage(jobId:String,adds:Option[Seq[JobComment]]) extends JobNotification
