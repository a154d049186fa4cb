/*
 * Drives WebRequestManager.doWebRequestForJob against the fixture's target route, which echoes
 * what it received. Each test can therefore compare what actually arrived with what the manager
 * reports in requestUrl and requestDetails. The cases cover Arcade templates in the path, query,
 * headers and body; every authorization type and its masked copy; header filtering; checks that
 * stop a request before sending; generated-token failures; the attachment kept for a failed token
 * response; and redirect checking. The settings block localhost on top of the fixture's
 * allowLocal, so the same target is allowed by IP and refused by name.
 */
package esri.workflow.webrequest

import esri.workflow.WorkflowConstants.Tables
import esri.workflow.actors.NotificationActor.SendNotification
import esri.workflow.actors.{AttachmentUpdatedNotificationMessage, MessageType}
import esri.workflow.da.Database
import esri.workflow.da.featureLayer.FeatureLayerFactory
import esri.workflow.exceptions.{ErrorName, InvalidArgumentException, TokenGenerationException, WebRequestException}
import esri.workflow.models.WebRequestManager
import esri.workflow.models.da.DataStoreSettingValue
import esri.workflow.models.rest.RequestAuthAPIKeyAddedTo.{Header, QueryParams}
import esri.workflow.models.rest.RequestAuthType._
import esri.workflow.models.rest._
import esri.workflow.utils.security.EncryptionUtil
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json._
import standin.Resp

import java.nio.charset.StandardCharsets.UTF_8

class WebRequestManagerTest extends WebRequestFixture {
  override def settings: Map[String, Any] = super.settings + ("wmx.webRequestBlockedHosts" -> Seq("localhost"))
  private lazy val manager = inject[WebRequestManager]
  private lazy val job = await(inject[Database].jobsDB.getJob("job1"))

  /**
   * Awaits the manager's future, so any failure surfaces here as the thrown exception that
   * `refused` catches. The running step is step1, whose name "Get token" appears in attachment
   * aliases.
   */
  private def send(req: WebRequest): WebRequestResponseInternal =
    await(manager.doWebRequestForJob(req, orgInfo, ctx, job, Some("step1")))

  /**
   * Returns the exception so the caller can check its name, details or message.
   */
  private def refused[E <: Throwable](cls: Class[E], req: WebRequest): E = assertThrows(cls, () => { send(req); () })

  /**
   * A bare GET to the target; tests copy it and change one field.
   */
  private def get: WebRequest = WebRequest(RequestType.GET, targetUrl)

  /** A token request to the target, whose `token` output is read at `path` (the token sent is "gen-7"). */
  private def tokenRequest(path: String = "$.params.token", status: Int = 200): Option[WebRequest] =
    // The target echoes its query, so the default path $.params.token reads back "gen-7". Setting
    // status, for example to 401, makes the token call itself fail.
    Some(WebRequest(RequestType.POST, targetUrl, queryParams = Some(Seq(KeyValues("token", "gen-7"), KeyValues("status", s"$status"))),
      outputValues = Some(Seq(KeyValues("token", path)))))

  /**
   * Credentials are always present, even when all their fields are None; only the key, type and
   * token request vary.
   */
  private def auth(t: RequestAuthType, key: Option[RequestAuthAPIKey] = None, user: Option[String] = None,
                   password: Option[String] = None, token: Option[String] = None, tokenRequest: Option[WebRequest] = None) =
    Some(RequestAuth(key, Some(RequestCredentials(user, password, token)), t, tokenRequest))

  @Test def sendsTheRequestWithItsArcadeResolved(): Unit = {
    // :id resolves to job1 and `by` resolves to ann. The disabled `off` parameter must not be
    // sent, so the echoed params hold only `by`.
    val resp = send(WebRequest(RequestType.POST, s"$targetUrl/:id", pathParams = Some(Seq(KeyValues("id", "{{$job.jobId}}"))),
      queryParams = Some(Seq(KeyValues("by", "{{$user.username}}"), KeyValues("off", "x", isEnabled = false))),
      headers = Some(Seq(KeyValues("X-Job", "{{$job.jobName}}"))),
      body = Some(RequestBody(None, None, Some(RequestRawBody("""{"name":"{{$job.jobName}}"}""", "application/json")))),
      outputValues = Some(Seq(KeyValues("method", "$.method"))), attachment = Some(RequestAttachment(None, Some("kept")))))
    val got = Json.parse(resp.body)
    // The target sees header names in lower case, so X-Job arrives as x-job.
    assertEquals((200, "POST", "/server/rest/target/job1", Json.obj("by" -> "ann"), "Job one", """{"name":"Job one"}"""),
      (resp.status, (got \ "method").as[String], (got \ "path").as[String], (got \ "params").get, (got \ "headers" \ "x-job").as[String],
        (got \ "body").as[String]))
    // The reported URL and body are the resolved ones, not the templates.
    assertEquals((s"$targetUrl/job1?by=ann", Some("""{"name":"Job one"}""")), (resp.requestUrl, resp.requestDetails.body))
    // the advanced licence is refused: no outputs and no attachment
    assertEquals(None, resp.outputs)
    assertFalse(area.rows(service, Tables.jobAttachments).exists(r => (r \ "attributes" \ "alias").asOpt[String].contains("kept")))
  }

  @Test def eachAuthorizationIsSentAndItsCopyMasked(): Unit = {
    // Stores apiKey encrypted, so {{$settings.apiKey}} must decrypt to s3cret before sending.
    await(inject[FeatureLayerFactory].getFeatureLayer[DataStoreSettingValue](ctx, Tables.settings)
      .addFeatures(Seq(DataStoreSettingValue("apiKey", Some(inject[EncryptionUtil].encrypt("s3cret")), encrypted = true)))(
        DataStoreSettingValue.Row, DataStoreSettingValue.tableFormat))
    /** What the target received (header names in lower case, then query parameters) and the reported request. */
    def sent(a: Option[RequestAuth], url: String = targetUrl): (Map[String, String], Map[String, String], String) = {
      // Headers and query parameters are merged into one map; a query parameter overrides a header
      // with the same name.
      val resp = send(WebRequest(RequestType.GET, url, authorization = a))
      val got = Json.parse(resp.body)
      ((got \ "headers").as[Map[String, String]] ++ (got \ "params").as[Map[String, String]],
        resp.requestDetails.headers.map(h => h.key -> h.value).toMap, resp.requestUrl)
    }
    // An API key added as a header reaches the target in clear, while the reported header value is
    // "*****".
    val (k1, m1, _) = sent(auth(ApiKey, Some(RequestAuthAPIKey("X-Key", "{{$settings.apiKey}}", Header))))
    assertEquals((Some("s3cret"), Some("*****")), (k1.get("x-key"), m1.get("X-Key")))
    // An API key added to the query is masked in the reported URL instead.
    val (k2, _, u2) = sent(auth(ApiKey, Some(RequestAuthAPIKey("key", "{{$settings.apiKey}}", QueryParams))))
    assertEquals((Some("s3cret"), s"$targetUrl?key=*****"), (k2.get("key"), u2))
    // The token request runs first, and its `token` output, gen-7, fills the query key whose own
    // value is None.
    val (k3, _, u3) = sent(auth(ApiKeyGenerated, Some(RequestAuthAPIKey("token", None, QueryParams)), tokenRequest = tokenRequest()))
    assertEquals((Some("gen-7"), s"$targetUrl?token=*****"), (k3.get("token"), u3))
    // The "Bearer " prefix stays visible in the reported copy; only the token is masked.
    val (k4, m4, _) = sent(auth(BearerToken, token = Some("t1")))
    assertEquals((Some("Bearer t1"), Some("Bearer *****")), (k4.get("authorization"), m4.get("Authorization")))
    val (k5, m5, _) = sent(auth(BearerTokenGenerated, tokenRequest = tokenRequest()))
    assertEquals((Some("Bearer gen-7"), Some("Bearer *****")), (k5.get("authorization"), m5.get("Authorization")))
    // "dTpw" is Base64 of "u:p", the user and password joined by a colon.
    val (k6, m6, _) = sent(auth(BasicAuth, user = Some("u"), password = Some("p")))
    assertEquals((Some("Basic dTpw"), Some("Basic *****")), (k6.get("authorization"), m6.get("Authorization")))
    // The target's /digest path first answers 401 with a challenge, and the manager answers it
    // with realm r. The reported headers carry no Authorization at all rather than a masked one.
    val (k7, m7, _) = sent(auth(DigestAuth, user = Some("u"), password = Some("p")), s"$targetUrl/digest")
    assertTrue(k7("authorization").startsWith("""Digest username="u", realm="r""""), k7("authorization"))
    assertEquals(None, m7.get("Authorization"))
    // No credentials are given; the target sits under the host's server, so ann's own token goes
    // out as X-Esri-Authorization, and host.userOf maps it back to ann.
    val (k8, m8, _) = sent(auth(FederatedToken))
    assertEquals((Some("ann"), Some("Bearer *****")),
      (host.userOf(k8("x-esri-authorization").stripPrefix("Bearer ")), m8.get("X-Esri-Authorization")))
  }

  @Test def restrictedAndInvalidHeadersAreDropped(): Unit = {
    // Host is a restricted header, "X-Bad Key" has a space in its name, and X-Crlf's value holds
    // CR LF that would inject a second header. Only X-Ok is valid.
    val resp = send(get.copy(headers = Some(Seq(KeyValues("Host", "evil.example.com"), KeyValues("X-Bad Key", "v"),
      KeyValues("X-Crlf", "a\r\nInjected: 1"), KeyValues("X-Ok", "fine")))))
    val headers = (Json.parse(resp.body) \ "headers").as[Map[String, String]]
    assertEquals(Seq(KeyValues("X-Ok", "fine")), resp.requestDetails.headers)
    assertEquals((Some("fine"), Some(s"127.0.0.1:${host.port}")), (headers.get("x-ok"), headers.get("host")))
    assertFalse(headers.keys.exists(k => k.startsWith("x-bad") || k == "x-crlf" || k == "injected"), headers.toString)
  }

  @Test def badRequestsAreRefusedBeforeSending(): Unit = {
    // Reading targetUrl registers the route before counting. An unchanged count at the end proves
    // no refused request reached the target.
    val before = { targetUrl; received.size }
    def raw(content: String, contentType: String) = get.copy(requestType = RequestType.POST,
      body = Some(RequestBody(None, None, Some(RequestRawBody(content, contentType)))))
    // The body is 1 << 20 = 1048576 characters, and the error's details carry 1048576, so a body
    // of that length is already refused.
    val tooLong = refused(classOf[InvalidArgumentException], raw("x" * (1 << 20), "text/plain"))
    assertEquals((Some(ErrorName.WebRequestBodyTooLong), Some(Seq("1048576"))), (tooLong.name, tooLong.details))
    // The template resolves to unquoted Job one, so the body is no longer valid JSON after
    // substitution.
    assertEquals("Web request body is not valid JSON",
      refused(classOf[InvalidArgumentException], raw("""{"name": {{$job.jobName}}}""", "application/json")).getMessage)
    assertEquals(Some(ErrorName.WebRequestUrlValidationNotAllowed),
      refused(classOf[InvalidArgumentException], get.copy(baseUrl = s"ftp://127.0.0.1:${host.port}/server/rest/target")).name)
    // BasicAuth with a user but no password is refused before any request.
    assertEquals("Missing required credential username and password",
      refused(classOf[InvalidArgumentException], get.copy(authorization = auth(BasicAuth, user = Some("u")))).getMessage)
    assertEquals(before, received.size)
  }

  @Test def generatedTokenFailures(): Unit = {
    def generated(tokenRequest: Option[WebRequest]) = get.copy(authorization = auth(BearerTokenGenerated, tokenRequest = tokenRequest))
    // The cases are: no token request; no output to read the token from; and a token request whose
    // own authorization is itself generated.
    Seq(None -> "Missing token request parameters",
      tokenRequest().map(_.copy(outputValues = None)) -> "Missing token request output value",
      tokenRequest().map(_.copy(authorization = auth(ApiKeyGenerated))) -> "Invalid token request authorization type"
    ).foreach { case (tr, msg) => assertEquals(msg, refused(classOf[InvalidArgumentException], generated(tr)).getMessage) }
    // The token endpoint's 401 is reported as the status in the message.
    assertEquals("Failed to generate token: Status = 401",
      refused(classOf[TokenGenerationException], generated(tokenRequest(status = 401))).getMessage)
    // Nothing listens on port 1, so the connection failure is still wrapped as a token-generation
    // failure.
    assertTrue(refused(classOf[TokenGenerationException], generated(tokenRequest().map(_.copy(baseUrl = "http://127.0.0.1:1/x"))))
      .getMessage.startsWith("Failed to generate token: "))
  }

  @Test def aTokenResponseWithoutTheTokenIsKeptAsAJobAttachment(): Unit = {
    // Subscribe before sending so the attachment notification is not missed.
    val probe = notifications()
    // $.access_token is not in the echoed response, so no token is found, and the response is kept
    // in the `tokens` folder of the request's attachment.
    assertEquals("Failed to generate token: Response did not contain output value", refused(classOf[TokenGenerationException],
      get.copy(authorization = auth(BearerTokenGenerated, tokenRequest = tokenRequest("$.access_token")),
        attachment = Some(RequestAttachment(Some("tokens"), Some("custom"))))).getMessage)
    val sent = probe.expect[SendNotification]
    val added = sent.notification.message.asInstanceOf[AttachmentUpdatedNotificationMessage].adds.get.head
    assertEquals((itemId, MessageType.JobAttachmentUpdated, "job1", Some("tokens"), Some("ann")),
      (sent.itemId, sent.notification.messageType, added.jobId, added.folder, added.createdBy))
    // The alias is the step name with spaces as underscores, followed by eight and six digits.
    assertTrue(added.alias.exists(_.matches("Get_token_\\d{8}_\\d{6}")), added.alias.toString)
    val row = area.rows(service, Tables.jobAttachments).find(r => (r \ "attributes" \ "attachment_id").asOpt[String].contains(added.attachmentId)).get
    val stored = area.attachments(service, Tables.jobAttachments, (row \ "attributes" \ "objectid").as[Long]).head
    // The stored file is alias + ".txt", and its content is the echoed token response, whose
    // params.token is gen-7.
    assertEquals((s"${added.alias.get}.txt", "gen-7"),
      (stored.name, (Json.parse(new String(stored.data, UTF_8)) \ "params" \ "token").as[String]))
  }

  @Test def redirectsAreFollowedOnlyToAllowedUrls(): Unit = {
    // Answers 302 to whatever URL the `to` query parameter names.
    host.route("*", "/server/rest/redirect")(req => Resp(302, Array.empty, headers = Seq("Location" -> req.param("to").get)))
    def via(to: String) = WebRequest(RequestType.POST, s"${host.serverUrl}/rest/redirect", queryParams = Some(Seq(KeyValues("to", to))))
    val followed = send(via(targetUrl))
    val got = Json.parse(followed.body)
    // After the 302 the POST is followed as a GET to the Location URL, which has no query, so the
    // echoed params are empty.
    assertEquals((200, "GET", Json.obj()), (followed.status, (got \ "method").as[String], (got \ "params").get))
    val before = received.size
    // The same target reached as localhost is blocked, so following the redirect fails and nothing
    // reaches it.
    assertEquals(Some(ErrorName.WebRequestFailed), refused(classOf[WebRequestException], via(targetUrl.replace("127.0.0.1", "localhost"))).name)
    assertEquals(before, received.size)
  }
}
