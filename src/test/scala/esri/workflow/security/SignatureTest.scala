/*
 * Checks that signatures are Base64 HMAC-SHA256 digests. One is taken over a plain message keyed
 * with the portal secret key, one over the canonical form of a request, and none is made when the
 * key is null.
 */
package esri.workflow.security

import esri.workflow.WithApp
import esri.workflow.da.featureLayer.CredentialProvider
import esri.workflow.utils.security.{Signature, SignatureFactory}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.net.URLEncoder
import java.nio.charset.StandardCharsets.UTF_8
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import scala.jdk.CollectionConverters._

class SignatureTest extends WithApp {
  /**
   * Computes the expected digest without using the code under test: key and text are taken as
   * UTF-8 bytes and the MAC is Base64-encoded.
   */
  private def hmac(key: String, text: String): String = {
    val mac = Mac.getInstance("HmacSHA256")
    mac.init(new SecretKeySpec(key.getBytes(UTF_8), "HmacSHA256"))
    Base64.getEncoder.encodeToString(mac.doFinal(text.getBytes(UTF_8)))
  }

  @Test def signsWithThePortalSecretKey(): Unit = {
    val key = inject[CredentialProvider].getPortalSecretKey
    assertEquals(hmac(key, "job-1"), inject[SignatureFactory].getSignature.generateSignature("job-1", false))
  }

  @Test def signsTheCanonicalFormOfARequest(): Unit = {
    // Expected canonical form: method, path, then the parameters sorted by code point, so "B"
    // comes before "a", and "Signature" is dropped. Values are percent-encoded with space as %20,
    // * as %2A and ~ left bare, and the whole signature is then URL-encoded.
    val params = Map("b" -> "x y*~", "a" -> "1", "B" -> "2", "Signature" -> "old").asJava
    assertEquals(URLEncoder.encode(hmac("k", "GET\n/jobs\nB=2&a=1&b=x%20y%2A~"), UTF_8),
      new Signature("k").generateSignature("GET", "/jobs", null, params))
  }

  @Test def noKeyGivesNoSignature(): Unit = {
    val sig = new Signature(null)
    assertNull(sig.generateSignature("m", true))
    assertNull(sig.generateSignature("GET", "/jobs", "key", Map("a" -> "1").asJava))
  }
}
