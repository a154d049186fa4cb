package esri.workflow.exceptions

import java.text.MessageFormat
import java.util.{Locale, ResourceBundle}

import scala.util.Try

/**
 * Builds exception texts. Texts come from the en-US bundle `esri.workflow.i18n.ExceptionErrorMessages`, keyed
 * by the error name or step failure code; without a bundle entry the code itself is the text.
 */
object Helper {
  private lazy val bundle = Try(ResourceBundle.getBundle("esri.workflow.i18n.ExceptionErrorMessages", new Locale("en", "US")))

  private def text(code: String): String = bundle.flatMap(b => Try(b.getString(code))).getOrElse(code)

  /**
   * `message` when given; otherwise the text of `name` with `details` filled into its `{0}`, `{1}`, …
   * (appended after a colon when there is no bundle text); otherwise the cause's message.
   */
  def defaultMessage(message: String, cause: Throwable, name: Option[ErrorName], details: Option[Seq[String]] = None): String =
    Option(message).orElse {
      name.map { n =>
        val args = details.getOrElse(Nil)
        val t = text(n.toString)
        if (t != n.toString) MessageFormat.format(t, args: _*)
        else if (args.isEmpty) t
        else s"$t: ${args.mkString(", ")}"
      }
    }.orElse(Option(cause).map(_.getMessage)).orNull

  /** Text of a step failure code such as "InvalidArguments". */
  def stepMessage(failureMessage: String): String = text(failureMessage)
}
