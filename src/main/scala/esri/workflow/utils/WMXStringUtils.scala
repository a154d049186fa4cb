package esri.workflow.utils

import java.net.URLDecoder
import java.util.UUID
import javax.inject.Singleton
import scala.util.Try

@Singleton
class WMXStringUtils {

  /** A new global id in the feature-service form `{XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXX}`. */
  def uniqueUUID(): String = s"{${UUID.randomUUID().toString.toUpperCase}}"

  /** A new id of 32 lower-case hex digits. */
  def uniqueId(): String = UUID.randomUUID().toString.replace("-", "")

  /** The file name of a `Content-Disposition` header: `filename*=<charset>''<encoded>` first, else `filename=`. */
  def parseFilenameFromContentDispositionHeader(header: String): Option[String] = {
    val extended = """(?i)filename\*\s*=\s*([^']*)'[^']*'([^;\s]+)""".r
    val plain = """(?i)filename\s*=\s*(?:"([^"]*)"|([^;\s]+))""".r
    extended.findFirstMatchIn(header)
      .flatMap(m => Try(URLDecoder.decode(m.group(2).replace("+", "%2B"),
        if (m.group(1).isEmpty) "UTF-8" else m.group(1))).toOption)
      .orElse(plain.findFirstMatchIn(header).map(m => Option(m.group(1)).getOrElse(m.group(2))))
      .map(_.trim).filter(_.nonEmpty)
  }

  /** The portal item id (32 hex digits) in a URL, e.g. `…/items/<id>` or `…?id=<id>`. */
  def getItemId(url: String): Option[String] =
    "(?<![0-9a-fA-F])[0-9a-fA-F]{32}(?![0-9a-fA-F])".r.findFirstIn(url)
}

object WMXStringUtils {
  def stripCurlyBraces(s: String): String = s.stripPrefix("{").stripSuffix("}")
}
