/*
 * Pulls named values out of an HTTP response body using JsonPath expressions, and falls back to a
 * response header when the body yields nothing. Both public `parseOutputs` overloads turn their
 * header source into a name-to-value lookup function. They then share one string-based path that
 * encodes every value and wraps the results as `StepOutputs`. `parseRetryValues` uses the same
 * core without headers or encoding, and keeps only entries that were found.
 */
package esri.workflow.utils

import java.{util => ju}

import com.jayway.jsonpath.{Configuration, JsonPath}
import esri.workflow.models.rest.KeyValues
import esri.workflow.models.steps.{DefaultStepOutput, StepOutputs}
import esri.workflow.utils.security.SanitizeUtil
import javax.inject.Inject
import net.minidev.json
import play.api.libs.json._
import play.api.mvc.Headers

import scala.util.Try

class JsonPathUtils @Inject() (sanitizeUtil: SanitizeUtil) {
  private val logger = play.api.Logger(getClass)

  def parseOutputs(outputs: Seq[KeyValues], body: JsValue, headers: Headers): StepOutputs =
    // The `JsValue` is turned back into text so both overloads share the same string-based parsing
    // path.
    parseOutputs(outputs, body.toString(), headers.get _)

  def parseOutputs(outputs: Seq[KeyValues], responseBody: String, responseHeaders: Map[String, scala.collection.Seq[String]]): StepOutputs =
    // A header with several values is joined with commas, so `Seq("a", "b")` becomes `"a,b"`.
    parseOutputs(outputs, responseBody, headerName => responseHeaders.get(headerName).map(_.mkString(",")))

  private def parseOutputs(outputs: Seq[KeyValues], body: String, getHeaderFunction: String => Option[String]): StepOutputs = {
    // Each tuple is (key, value). An entry that matched nothing still yields an output, with its
    // value set to `None`.
    val parsedOutputs = parseKeyValues(outputs, body, Some(getHeaderFunction), encodeResult = true).map(o => {
      DefaultStepOutput(o._2, Some(o._1), encoded = Some(true))
    })
    StepOutputs(Some(parsedOutputs))
  }

  def parseRetryValues(inputs: Seq[KeyValues], responseBody: String): Map[String, Any] = {
    // Entries that resolved to `None` are dropped, so the map holds only keys whose path matched.
    parseKeyValues[Any](inputs, responseBody).collect { case (k, Some(v)) => k -> v }.toMap
  }

  private def parseKeyValues[T](toParse: Seq[KeyValues],
                                body: String,
                                getHeaderFunction: Option[String => Option[String]] = None,
                                encodeResult: Boolean = false): Seq[(String, Option[T])] = {
    val provider = Configuration.defaultConfiguration().jsonProvider()
    // The body is parsed once for all entries; a body that is not JSON counts as not found for
    // each entry, so its headers are still checked.
    val parsedResponse = Try(provider.parse(body))
    logger.trace(s"Parsing ${toParse.length} values")

    toParse.map(o => {
      val valueFromBody = try {
        // `parsedResponse.get` rethrows any parse failure inside this `try`, so it is handled like
        // a missing path. `Option` turns a null read into `None`.
        val rawValue = Option(JsonPath.read[Any](parsedResponse.get, o.value))
        // JSON objects and arrays come back as Java collections, so they are re-serialised to JSON
        // text; for example, `{"a":1}` becomes that string. Scalars are kept as they are.
        val value = rawValue.map {
          case j: ju.LinkedHashMap[_, _] => provider.toJson(j)
          case j: json.JSONArray => provider.toJson(j)
          case j => j
        }

        if (encodeResult) {
          value.map(v => sanitizeUtil.safeEncode(v.toString))
        } else {
          value
        }
      } catch {
        case e: Exception =>
          logger.trace(s"Value ${o.key} at path ${o.value} not found in response body", e)
          None
      }

      // Headers are consulted only when the body gave nothing, and the JsonPath string itself is
      // used as the header name.
      val parsedValue = valueFromBody.orElse({
        getHeaderFunction.flatMap(fn => {
          logger.trace(s"Checking headers for value ${o.key}")
          fn(o.value).map(h => if (encodeResult) sanitizeUtil.safeEncode(h) else h)
        })
      })

      if (parsedValue.isDefined) {
        logger.debug(s"Value ${o.key} = $parsedValue")
      } else {
        logger.debug(s"Value ${o.key} at path ${o.value} not found in response${getHeaderFunction.map(_ => " or headers").getOrElse("")}")
      }

      (o.key, parsedValue.collect { case b: T => b })
    })
  }
}
