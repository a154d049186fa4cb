/*
 * Validates a generic EmailMessage, turns it into an SMTP-ready message, and sends that message
 * through a Courier mailer built from EmailSettings. getEmailProviderMessage checks the input and
 * parses the addresses. send accepts only its SMTPEmailProviderMessage output, so the two calls
 * must run in that order. send picks the body format, assembles an Envelope and runs the delivery
 * inside a telemetry span.
 */
package esri.workflow.utils

import esri.workflow.actors.{EmailMessage, EmailSettings, MailerFactory}
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.exceptions.{ErrorName, InvalidArgumentException, MissingConfigItemException}
import esri.workflow.models.da.AttachmentFile
import esri.workflow.utils.logging.WorkflowTelemetry
import org.apache.pekko.Done
import courier.{Envelope, Multipart, Text}
import play.Logger
import play.api.Configuration
import play.api.libs.Files.TemporaryFile

import java.nio.charset.StandardCharsets
import javax.inject.{Inject, Singleton}
import javax.mail.internet.InternetAddress
import scala.concurrent.{ExecutionContext, Future}

/**
 * Holds recipients already parsed into InternetAddress values. attachments distinguishes None from
 * Some(empty), which changes how send builds the body.
 */
case class SMTPEmailProviderMessage(sender: InternetAddress,
                                    to: Seq[InternetAddress],
                                    cc: Seq[InternetAddress],
                                    bcc: Seq[InternetAddress],
                                    subject: String,
                                    body: String,
                                    attachments: Option[Seq[AttachmentFile]] = None) extends EmailProviderMessage

case class NotificationServiceProviderMessage(toUsers: Option[Seq[String]] = None,
                                              toGroup: Option[String] = None,
                                              subject: String,
                                              body: String) extends EmailProviderMessage

/**
 * An email provider to send email through a custom SMTP gateway
 */
@Singleton
class SMTPEmailProvider @Inject()(mailerFactory: MailerFactory, val config: Configuration, val telemetry: WorkflowTelemetry,
                                  implicit val ec: ExecutionContext) extends EmailProvider {

  private val logger = Logger.of(this.getClass)

  /**
   * Folds each attachment onto the multipart, using its alias as the file name and passing the
   * returned Multipart to the next step. When attachments is None, the input multipart is returned
   * as it is.
   */
  def addAttachments(emailMessage: SMTPEmailProviderMessage, multipart: Multipart): Multipart = emailMessage.attachments
    .map(_.foldLeft(multipart)((m: Multipart, a: AttachmentFile) => {
      m.attach(TemporaryFile.temporaryFileToFile(a.file), Some(a.alias))
    }))
    .getOrElse(multipart)

  /**
   * Returns a message in SMTP format (Courier)
   */
  override def getEmailProviderMessage(emailMessage: EmailMessage, settings: EmailSettings, ctx: RequestContext): Future[EmailProviderMessage] = {
    // These checks throw before any Future exists, so callers get a thrown exception rather than a
    // failed Future.
    val isNotifServiceMessage = emailMessage.notificationServiceRecipients.isDefined
    if (isNotifServiceMessage)
      throw InvalidArgumentException.fromName(ErrorName.EmailConfigurationInvalidForCustomSMTPProvider)

    // email address must be explicitly defined for custom SMTP provider
    val defaultSenderEmail = settings.defaultSenderEmail.getOrElse(throw MissingConfigItemException.fromName(ErrorName.SMTPDefaultSenderEmailInvalid))
    // When a sender name is configured it becomes the personal part of the address, for example a
    // name plus the email shown as "Name <email>"; otherwise only the bare email is used.
    val senderAddress = settings.defaultSenderName
      .map(new InternetAddress(defaultSenderEmail, _))
      .getOrElse(new InternetAddress(defaultSenderEmail))

    // Joins the list with commas and reparses it. An empty list yields an empty string and so no
    // addresses, while a malformed entry makes parse throw.
    val toRecipients = InternetAddress.parse(emailMessage.to.mkString(",")).toSeq
    val ccRecipients = InternetAddress.parse(emailMessage.cc.mkString(",")).toSeq
    val bccRecipients = InternetAddress.parse(emailMessage.bcc.mkString(",")).toSeq

    // At least one recipient is needed across to, cc and bcc combined; any single non-empty field
    // is enough.
    if (toRecipients.isEmpty && ccRecipients.isEmpty && bccRecipients.isEmpty)
      throw MissingConfigItemException.fromName(ErrorName.EmailRecipientsNotDefined)

    Future.successful(SMTPEmailProviderMessage(sender = senderAddress,
      to = toRecipients,
      cc = ccRecipients,
      bcc = bccRecipients,
      subject = emailMessage.subject,
      body = emailMessage.body,
      attachments = emailMessage.attachments))
  }

  /**
   * Sends email through a custom SMTP sever.
   */
  override def send(emailSettings: EmailSettings, message: EmailProviderMessage, ctx: RequestContext): Future[Done] = {
    logger.debug("Sending email via custom SMTP service ...")
    val server = emailSettings.server.getOrElse(throw MissingConfigItemException.fromName(ErrorName.SMTPServerInvalid))
    // Only server is required here; port, protocol and secure settings are forwarded without
    // checks.
    val mailer = mailerFactory(server, emailSettings.port, emailSettings.protocol, emailSettings.secureSettings)

    message match {
      case emailMessage: SMTPEmailProviderMessage =>
        val hasAttachments = emailMessage.attachments.isDefined
        val isHtmlContent = emailSettings.html

        // 3 possible types of content for the email
        val content = if (isHtmlContent)
          // HTML bodies always become multipart, even without attachments. Plain text becomes
          // multipart only when attachments is defined, including Some(empty). Otherwise the body
          // is a single UTF-8 Text part.
          addAttachments(emailMessage, Multipart().html(emailMessage.body, StandardCharsets.UTF_8))
        else if (hasAttachments)
          addAttachments(emailMessage, Multipart().text(emailMessage.body))
        else
          Text(emailMessage.body, StandardCharsets.UTF_8)

        val email = Envelope.from(emailMessage.sender).
          to(emailMessage.to: _*).
          cc(emailMessage.cc: _*).
          bcc(emailMessage.bcc: _*).
          subject(emailMessage.subject).
          content(content)

        // Tags the span with the server host and maps Courier's result to Done, so callers only
        // learn success or failure.
        telemetry.emailSpan("SendEmail", List("host" -> server)) { () =>
          mailer(email).map(_ => Done)
        }

      // Any other message type, such as NotificationServiceProviderMessage, is rejected here.
      case _ => throw MissingConfigItemException.fromName(ErrorName.EmailConfigurationInvalidForCustomSMTPProvider)
    }
  }
}

/**
 * Providers build a provider-specific message first and then pass that same message to send.
 */
trait EmailProvider {
  protected val config: Configuration

  def getEmailProviderMessage(emailMessage: EmailMessage, settings: EmailSettings, ctx: RequestContext): Future[EmailProviderMessage]

  def send(emailSettings: EmailSettings, emailMessage: EmailProviderMessage, ctx: RequestContext): Future[Done]
}

/**
 * Marker type so send can take either message variant and match on it.
 */
trait EmailProviderMessage
