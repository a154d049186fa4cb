package esri.workflow.actors

/**
 * SMTP settings of a workflow item.
 *
 * @param protocol       security of the connection, an [[EmailSecurity]] code: 0 none, 1 SSL, 2 STARTTLS
 * @param secureSettings credentials; None sends without authentication
 * @param html           whether bodies are HTML
 */
case class EmailSettings(defaultSenderEmail: Option[String],
                         defaultSenderName: Option[String] = None,
                         server: Option[String],
                         port: Option[Int] = None,
                         protocol: Int = EmailSecurity.Plain,
                         secureSettings: Option[SMTPCredentials] = None,
                         html: Boolean = false)

case class SMTPCredentials(username: String, password: String)

/** Codes of [[EmailSettings.protocol]]. */
object EmailSecurity {
  val Plain = 0
  val SSL = 1
  val StartTLS = 2
}
