/*
 * Holds a notification's recipients, as optional user names and an optional group, with a JSON
 * format for reading and writing them.
 */
package esri.workflow.models.steps

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

/**
 * Both fields default to None, so a value built with no arguments has neither users nor a group.
 */
case class NotificationServiceRecipients(toUsers: Option[Seq[String]] = None, toGroup: Option[String] = None)

object NotificationServiceRecipients {
  implicit val format: Format[NotificationServiceRecipients] = Jsonx.formatCaseClass[NotificationServiceRecipients]
}
