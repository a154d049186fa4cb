package esri.workflow.utils.security

import javax.inject.Singleton

/** Output encoding of untrusted text: the HTML-significant characters become entities. */
@Singleton
class SanitizeUtil {
  def safeEncode(s: String): String = if (s == null) null else s.flatMap {
    case '&' => "&amp;"
    case '<' => "&lt;"
    case '>' => "&gt;"
    case '"' => "&quot;"
    case '\'' => "&#x27;"
    case c => c.toString
  }
}
