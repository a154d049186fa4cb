/*
 * Sends mail through SMTPEmailProvider to a GreenMail SMTP server on a free local port and reads
 * back what the server received. `send` builds the provider message and sends it, then filters the
 * server's whole inbox by subject, so each test uses its own subject. The tests cover plain text
 * with several recipients, HTML and text bodies with attachments, and refusals of incomplete
 * messages or settings.
 */
package esri.workflow.mail

import com.icegreen.greenmail.util.{GreenMail, ServerSetup}
import esri.workflow.WithApp
import esri.workflow.actors.{EmailMessage, EmailSettings}
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.exceptions.{ErrorName, InvalidArgumentException, InvalidEmailSecurityInternalException, MissingConfigItemException, WorkflowException}
import esri.workflow.models.da.AttachmentFile
import esri.workflow.models.steps.NotificationServiceRecipients
import esri.workflow.utils.SMTPEmailProvider
import jakarta.mail.Part
import jakarta.mail.internet.{MimeMessage, MimeMultipart}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, Test}
import play.api.libs.Files.TemporaryFileCreator

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import javax.mail.internet.AddressException
import scala.concurrent.ExecutionContext.Implicits.global

class SMTPEmailProviderTest extends WithApp {
  private lazy val smtpServer = {
    // dynamicPort lets GreenMail pick a free port. The server starts lazily on first use of
    // mailSettings and is stopped by stopSmtp after all tests.
    val g = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort())
    g.start()
    g
  }
  private lazy val provider = inject[SMTPEmailProvider]
  private val ctx = RequestContext("token", "item1", "org1")
  /**
   * Sender address, display name, server host and port, read from the running server.
   */
  private lazy val mailSettings = EmailSettings(Some("wf@example.com"), Some("Workflow"), Some("127.0.0.1"), Some(smtpServer.getSmtp.getPort))

  @AfterAll def stopSmtp(): Unit = smtpServer.stop()

  /** Sends `msg` and returns the copies the server received, one per recipient. */
  private def send(msg: EmailMessage, s: EmailSettings = mailSettings): Seq[MimeMessage] = {
    // The message is built first, and only its result is sent, chained on the global execution
    // context.
    await(provider.getEmailProviderMessage(msg, s, ctx).flatMap(provider.send(s, _, ctx)))
    smtpServer.getReceivedMessages.toSeq.filter(_.getSubject == msg.subject)
  }

  private def attachment(alias: String, text: String): AttachmentFile = {
    val file = inject[TemporaryFileCreator].create("att", ".txt")
    Files.writeString(file.path, text)
    AttachmentFile(file, alias)
  }

  @Test def sendsPlainTextToEveryRecipient(): Unit = {
    // `to` holds one string with two comma-separated addresses. Together with the bcc address, the
    // server receives three copies.
    val got = send(EmailMessage("Plain", "Grüße", to = Seq("a@example.com, b@example.com"), bcc = Seq("c@example.com")))
    assertEquals(3, got.size)
    val m = got.head
    assertEquals("Workflow <wf@example.com>", m.getFrom.head.toString)
    // A received copy lists only the two `to` addresses as recipients; the bcc address does not
    // appear.
    assertEquals(Seq("a@example.com", "b@example.com"), m.getAllRecipients.toSeq.map(_.toString))
    // UTF-8 in the content type is what lets "Grüße" arrive unchanged.
    assertTrue(m.getContentType.toLowerCase.startsWith("text/plain; charset=utf-8"), m.getContentType)
    assertEquals("Grüße", text(m))
  }

  // read through the data source: the content handlers of the two mail APIs on the class path clash
  private def text(p: Part): String = new String(p.getInputStream.readAllBytes, UTF_8)

  private def parts(m: MimeMessage): Seq[Part] = {
    // Parses the multipart from the data source rather than through getContent, for the reason
    // given above `text`.
    val mp = new MimeMultipart(m.getDataHandler.getDataSource)
    (0 until mp.getCount).map(mp.getBodyPart)
  }

  @Test def sendsHtmlWithAttachments(): Unit = {
    val m = send(EmailMessage("Html", "<b>ok</b>", cc = Seq("d@example.com"), attachments = Some(Seq(attachment("report.txt", "r1")))),
      mailSettings.copy(html = true)).head
    // An HTML mail with one attachment has exactly two parts: the HTML body, then the attachment.
    val Seq(html, att) = parts(m)
    assertTrue(html.getContentType.toLowerCase.startsWith("text/html; charset=utf-8"), html.getContentType)
    assertEquals("<b>ok</b>", text(html))
    // The attachment's file name is the alias passed in, not the temporary file's name.
    assertEquals(("report.txt", "r1"), (att.getFileName, text(att)))
  }

  @Test def sendsTextWithAttachments(): Unit = {
    val m = send(EmailMessage("Text", "see files", to = Seq("e@example.com"),
      attachments = Some(Seq(attachment("a.txt", "A"), attachment("b.txt", "B"))))).head
    assertEquals(Seq("see files", "A", "B"), parts(m).map(text))
    // The body part has no file name, and the attachments follow in the order given.
    assertEquals(Seq(null, "a.txt", "b.txt"), parts(m).map(_.getFileName))
  }

  @Test def refusesIncompleteMessagesAndSettings(): Unit = {
    val msg = EmailMessage("x", "y", to = Seq("a@example.com"))
    // Asserts the exception type and returns the WorkflowException's error name. Evaluating `f`
    // inside the lambda catches exceptions thrown before any future exists.
    def refusal[E <: WorkflowException](cls: Class[E], f: => Any): Option[ErrorName] = assertThrows(cls, () => { f; () }).name
    assertEquals(Some(ErrorName.EmailConfigurationInvalidForCustomSMTPProvider), refusal(classOf[InvalidArgumentException],
      provider.getEmailProviderMessage(msg.copy(notificationServiceRecipients = Some(NotificationServiceRecipients(None, None))), mailSettings, ctx)))
    assertEquals(Some(ErrorName.SMTPDefaultSenderEmailInvalid), refusal(classOf[MissingConfigItemException],
      provider.getEmailProviderMessage(msg, mailSettings.copy(defaultSenderEmail = None), ctx)))
    assertEquals(Some(ErrorName.EmailRecipientsNotDefined), refusal(classOf[MissingConfigItemException],
      provider.getEmailProviderMessage(msg.copy(to = Nil), mailSettings, ctx)))
    // The unbalanced "<" makes address parsing throw AddressException while the message is built.
    assertThrows(classOf[AddressException], () => { provider.getEmailProviderMessage(msg.copy(to = Seq("<a@example.com")), mailSettings, ctx); () })
    val ready = await(provider.getEmailProviderMessage(msg, mailSettings, ctx))
    assertEquals(Some(ErrorName.SMTPServerInvalid), refusal(classOf[MissingConfigItemException],
      provider.send(mailSettings.copy(server = None), ready, ctx)))
    // 7 is not a known protocol, so sending fails with InvalidEmailSecurityInternalException.
    assertThrows(classOf[InvalidEmailSecurityInternalException], () => { provider.send(mailSettings.copy(protocol = 7), ready, ctx); () })
  }
}
