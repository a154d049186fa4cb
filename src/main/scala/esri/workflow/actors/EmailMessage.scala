package esri.workflow.actors

import esri.workflow.models.da.AttachmentFile
import esri.workflow.models.steps.NotificationServiceRecipients

/**
 * An email to send. Recipients are addresses (an entry may hold several, comma-separated), unless the
 * message is addressed to portal users/groups through `notificationServiceRecipients`.
 */
case class EmailMessage(subject: String,
                        body: String,
                        to: Seq[String] = Nil,
                        cc: Seq[String] = Nil,
                        bcc: Seq[String] = Nil,
                        attachments: Option[Seq[AttachmentFile]] = None,
                        notificationServiceRecipients: Option[NotificationServiceRecipients] = None)
