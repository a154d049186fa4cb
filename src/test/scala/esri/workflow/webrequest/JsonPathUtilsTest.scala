/*
 * Checks how JsonPathUtils reads values by JSON path from a response body, and falls back to
 * headers for keys that are not paths.
 */
package esri.workflow.webrequest

import esri.workflow.WithApp
import esri.workflow.models.rest.KeyValues
import esri.workflow.utils.JsonPathUtils
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class JsonPathUtilsTest extends WithApp {
  private lazy val paths = inject[JsonPathUtils]
  private val body = """{"a":{"b":"<x>"},"n":null,"num":5}"""
  private val keys = Seq(KeyValues("obj", "$.a"), KeyValues("s", "$.a.b"), KeyValues("nul", "$.n"), KeyValues("miss", "$.zz"))

  /**
   * Body values are HTML-escaped, null and missing paths give None, and a header with several
   * values is joined by commas. Every output is marked as encoded.
   */
  @Test def outputsComeEncodedFromTheBodyElseFromTheHeaders(): Unit = {
    val out = paths.parseOutputs(keys :+ KeyValues("hdr", "X-Id"), body, Map("X-Id" -> Seq("<1>", "2"))).outputs.get
    assertEquals(Seq("obj" -> Some("{&quot;b&quot;:&quot;&lt;x&gt;&quot;}"), "s" -> Some("&lt;x&gt;"), "nul" -> None,
      "miss" -> None, "hdr" -> Some("&lt;1&gt;,2")), out.map(o => o.name.get -> o.value))
    assertTrue(out.forall(_.encoded.contains(true)))
    // An empty or unparsable body still lets header keys resolve.
    Seq("", "{").foreach(b => assertEquals(Seq(Some("1")), paths.parseOutputs(Seq(KeyValues("hdr", "X-Id")), b,
      Map("X-Id" -> Seq("1"))).outputs.get.map(_.value), b))
  }

  /**
   * Retry values are raw: an object comes back as JSON text and a number stays a number, while
   * null and missing paths are left out.
   */
  @Test def retryValuesAreRawAndMissingOnesLeftOut(): Unit =
    assertEquals(Map("obj" -> """{"b":"<x>"}""", "s" -> "<x>", "num" -> 5), paths.parseRetryValues(keys :+ KeyValues("num", "$.num"), body))
}
