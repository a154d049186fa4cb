package esri.workflow.webrequest

import esri.workflow.WithApp
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.exceptions.{ErrorName, InvalidArgumentException}
import esri.workflow.utils.security.{URLValidationConfiguration, URLValidator}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class URLValidatorTest extends WithApp {
  private lazy val validator = inject[URLValidator]
  private implicit lazy val ctx: RequestContext = RequestContext(host.issueToken("ann"), "item1", "org1")

  /**
   * Fails the test, labelled with the URL, unless validate throws InvalidArgumentException. The
   * `()` drops validate's Boolean so the lambda fits assertThrows' Executable.
   */
  private def refusal(url: String, cfg: URLValidationConfiguration): Option[ErrorName] =
    assertThrows(classOf[InvalidArgumentException], () => { validator.validate(url, cfg); () }, url).name

  @Test def checksProtocolPortAndHost(): Unit = {
    // Blocked entries come in four forms: a host name, an IPv4 CIDR, an IPv6 CIDR and a single
    // address. Port 6379 is also blocked.
    val cfg = URLValidationConfiguration(Seq("http", "https"), Seq("bad.example.com", "10.0.0.0/8", "fd00::/8", "169.254.169.254"), Seq(6379))
    Seq("ftp://example.com/f", "http://example.com:6379/", "http://10.1.2.3/", "http://[fd00::1]:8080/",
      "http://169.254.169.254/latest", "https://bad.example.com/", "https://Bad.Example.com./", "not a url").foreach { url =>
      assertEquals(Some(ErrorName.WebRequestUrlValidationNotAllowed), refusal(url, cfg))
    }
    Seq("http://11.0.0.1/", "http://[fe80::1]/", "https://good.example.com:8443/x?y=1").foreach(url => assertTrue(validator.validate(url, cfg), url))
    // An empty URL gets its own error name rather than NotAllowed.
    assertEquals(Some(ErrorName.WebRequestUrlValidationEmptyUrl), refusal("", cfg))
  }

  @Test def localDomainsPassOnlyWithAllowLocal(): Unit = {
    // With enforceValidDomain set, the single-label host intranet is refused while a dotted name
    // passes, and allowLocal lifts that refusal.
    val cfg = URLValidationConfiguration(Seq("http"), enforceValidDomain = true)
    assertEquals(Some(ErrorName.WebRequestUrlValidationNotAllowed), refusal("http://intranet/", cfg))
    assertTrue(validator.validate("http://example.com/", cfg))
    assertTrue(validator.validate("http://intranet/", cfg.copy(allowLocal = true)))
  }
}
