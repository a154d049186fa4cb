package esri.workflow.models.arcade

import com.esri.arcgis.arcade.{ArcadeEvaluator, ArcadeException}
import enumeratum.EnumEntry
import esri.workflow.da.ConfigDB
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.models.da.DataStoreJob
import esri.workflow.models.da.diagram.Diagram
import esri.workflow.models.portal.User
import esri.workflow.utils.LatestJobProgressRecords
import esri.workflow.utils.security.EncryptionUtil
import play.api.Logger
import play.api.libs.json._

import javax.inject.{Inject, Singleton}
import scala.concurrent.Await
import scala.concurrent.duration._
import scala.util.{Failure, Success, Try}

/**
 * Evaluates the Arcade expressions embedded in text as `{{ expression }}` with the profile of a job: `$job` (its
 * fields), `$jobProgress` (its latest step records), `$user`, `$stepId`, `$diagram` (id, name, version) and `$settings`
 * (the item's settings by name, read when used). Encrypted settings read as `*****` unless `allowEncryptDecryptFunctions` or
 * `supportExtendedEncryptedSettingsToken` opens them.
 */
@Singleton
class ArcadeParser @Inject()(configDB: ConfigDB, encryptionUtil: EncryptionUtil) {
  private val logger = Logger(getClass)

  /** The text of `toParse` with each expression replaced by its value, or None when one yields no value. */
  def parseStrict(ctx: RequestContext, user: User, job: Option[DataStoreJob], jobProgress: LatestJobProgressRecords,
                  stepId: Option[String] = None, diagram: Option[Diagram])
                 (toParse: String, parseMode: ArcadeParseMode, allowEncryptDecryptFunctions: Boolean = false,
                  supportExtendedEncryptedSettingsToken: Boolean = false): Option[String] = {
    val vars = profile(ctx, user, job, jobProgress, stepId, diagram, Map.empty,
      allowEncryptDecryptFunctions || supportExtendedEncryptedSettingsToken)
    attempt(toParse)(split(toParse).map {
      case Left(plain) => plain
      case Right(expression) =>
        Option(ArcadeEvaluator.evaluate(expression, vars)).map(text).getOrElse(throw new ArcadeException(s"No value: $expression"))
    }.mkString)
  }

  /** The list that `toParse`, one expression, yields; None when it yields no list. */
  def parseStrictToList(ctx: RequestContext, user: User, job: Option[DataStoreJob], jobProgress: LatestJobProgressRecords,
                        stepId: Option[String] = None, diagram: Option[Diagram])
                       (toParse: String, parseMode: ArcadeParseMode): Option[Seq[String]] =
    attempt(toParse)(split(toParse.trim) match {
      case Seq(Right(expression)) =>
        ArcadeEvaluator.evaluate(expression, profile(ctx, user, job, jobProgress, stepId, diagram, Map.empty, decrypt = false)) match {
          case list: Seq[_] => list.flatMap(Option(_)).map(text)
          case other => throw new ArcadeException(s"Not a list: $other")
        }
      case _ => throw new ArcadeException("Not one expression")
    })

  /**
   * The value of `expression` (e.g. a boxed Boolean) with `addContexts` as further profile variables;
   * `compactResult` gives a structured result as compact JSON text. Throws ArcadeException when it cannot evaluate.
   */
  def evaluate(ctx: RequestContext, user: User, job: Option[DataStoreJob], jobProgress: LatestJobProgressRecords,
               stepId: Option[String], diagram: Option[Diagram], addContexts: Map[String, Any], expression: String,
               parseMode: ArcadeParseMode, compactResult: Boolean): Any = {
    val result = ArcadeEvaluator.evaluate(expression, profile(ctx, user, job, jobProgress, stepId, diagram, addContexts, decrypt = false))
    if (compactResult && result != null) text(result) else result
  }

  private def attempt[T](toParse: String)(f: => T): Option[T] = Try(f) match {
    case Success(v) => Some(v)
    case Failure(e) =>
      logger.debug(s"Arcade in '$toParse' yields no value", e)
      None
  }

  /** Plain text as Left, the expressions between `{{` and `}}` (quoted text inside may hold `}}`) as Right. */
  private def split(s: String): Seq[Either[String, String]] = {
    val start = s.indexOf("{{")
    if (start < 0) return if (s.isEmpty) Nil else Seq(Left(s))
    var i = start + 2
    var quote: Option[Char] = None
    while (i < s.length && (quote.nonEmpty || !s.startsWith("}}", i))) {
      s(i) match {
        case '\\' if quote.nonEmpty => i += 1
        case c if quote.contains(c) => quote = None
        case c @ ('"' | '\'') if quote.isEmpty => quote = Some(c)
        case _ =>
      }
      i += 1
    }
    if (i >= s.length) throw new ArcadeException(s"Unclosed expression in: $s")
    (if (start > 0) Seq(Left(s.substring(0, start))) else Nil) ++
      (Right(s.substring(start + 2, i)) +: split(s.substring(i + 2)))
  }

  private def profile(ctx: RequestContext, user: User, job: Option[DataStoreJob], jobProgress: LatestJobProgressRecords,
                      stepId: Option[String], diagram: Option[Diagram], addContexts: Map[String, Any],
                      decrypt: Boolean): String => Option[Any] = {
    val settings = (name: String) => Await.result(configDB.getSetting(name)(ctx), 30.seconds).map { s =>
      if (!s.encrypted) s.value.orNull else if (decrypt) s.value.map(encryptionUtil.decrypt).orNull else "*****"
    }
    (Map[String, Any](
      "$job" -> value(job),
      "$jobProgress" -> value(jobProgress.records),
      "$user" -> value(user),
      "$stepId" -> value(stepId),
      "$diagram" -> diagram.map(d => Map("diagramId" -> d.diagramId, "diagramName" -> d.diagramName,
        "diagramVersion" -> d.diagramVersion)).orNull,
      "$settings" -> settings) ++ addContexts).get
  }

  /** A profile value: case classes as dictionaries of their fields, options as their value or null. */
  private def value(v: Any): Any = v match {
    case None => null
    case Some(x) => value(x)
    case e: EnumEntry => e.entryName
    case s: Iterable[_] => s.map(value).toSeq
    case p: Product if p.productArity > 0 => p.productElementNames.zip(p.productIterator.map(value)).toMap
    case x => x
  }

  private def json(v: Any): JsValue = v match {
    case null => JsNull
    case s: String => JsString(s)
    case b: Boolean => JsBoolean(b)
    case n: Number => JsNumber(BigDecimal(n.toString))
    case m: collection.Map[_, _] => JsObject(m.map { case (k, x) => k.toString -> json(x) })
    case q: Iterable[_] => JsArray(q.map(json).toSeq)
    case x => JsString(x.toString)
  }

  /** A result as text: numbers without trailing zeros, dictionaries and lists as compact JSON. */
  private def text(v: Any): String = v match {
    case s: String => s
    case n: Number => BigDecimal(n.toString).bigDecimal.stripTrailingZeros.toPlainString
    case x => Json.stringify(json(x))
  }
}
