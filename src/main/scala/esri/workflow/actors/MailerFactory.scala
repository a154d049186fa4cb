package esri.workflow.actors

import javax.inject.{Inject, Singleton}

import courier.Mailer
import esri.workflow.exceptions.InvalidEmailSecurityInternalException

/**
 * Builds a courier mailer for an SMTP server.
 */
@Singleton
class MailerFactory @Inject()() {

  /**
   * @param port     None uses the protocol's usual port (25, 465 for SSL, 587 for STARTTLS)
   * @param protocol an [[EmailSecurity]] code; any other value throws InvalidEmailSecurityInternalException
   */
  def apply(server: String, port: Option[Int], protocol: Int, secureSettings: Option[SMTPCredentials]): Mailer = {
    val defaultPort = protocol match {
      case EmailSecurity.Plain => 25
      case EmailSecurity.SSL => 465
      case EmailSecurity.StartTLS => 587
      case other => throw new InvalidEmailSecurityInternalException(s"Invalid email security type $other")
    }
    val session = Mailer(server, port.getOrElse(defaultPort))
      .ssl(protocol == EmailSecurity.SSL)
      .startTls(protocol == EmailSecurity.StartTLS)
    secureSettings.fold(session.auth(false))(c => session.auth(true).as(c.username, c.password))()
  }
}
