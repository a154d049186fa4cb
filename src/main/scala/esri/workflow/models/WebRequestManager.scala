/*
 * Sends configured HTTP requests for jobs and steps and turns their responses into step outputs.
 * Path parameters, headers, query parameters, authorization values and the body are evaluated by
 * the expression parser against the job, its latest progress and its diagram. Each value is
 * evaluated twice: a copy with secrets is sent, and a copy with masked or non-decrypted values is
 * reported back. A nested helper sends every hop itself, so redirects are re-issued one at a time
 * up to the configured count. After the response, a license check decides whether JSON-path
 * outputs, a Status output, retry values and a saved attachment are produced; saving the
 * attachment also tells the notification actor. Token-generating authorization runs a nested
 * request flagged as token generation, which skips the license lookup.
 */
package esri.workflow.models

import java.util.Locale
import com.esri.arcgis.arcade.ArcadeException
import com.typesafe.config.ConfigMemorySize
import esri.workflow.WorkflowConstants
import esri.workflow.exceptions._
import esri.workflow.actors.NotificationActor.SendNotification
import esri.workflow.actors.{AttachmentUpdatedNotificationMessage, MessageType, Notification}
import esri.workflow.da.Database
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.models.arcade._
import esri.workflow.models.da._
import esri.workflow.models.da.diagram._
import esri.workflow.models.portal._
import esri.workflow.models.rest._
import esri.workflow.models.steps.{DefaultStepOutput, StepOutputs}
import esri.workflow.utils._
import esri.workflow.utils.FutureHelpers._
import esri.workflow.utils.arcgisClient.ArcGISClient
import esri.workflow.utils.security.{URLValidationConfiguration, URLValidator}
import org.apache.commons.io.FilenameUtils
import org.apache.commons.lang3.StringUtils
import org.apache.pekko.actor.ActorRef
import org.apache.pekko.stream.scaladsl.Source
import play.api.Configuration
import play.api.http.HeaderNames
import play.api.libs.json.Json
import play.api.libs.ws.{BodyWritable, EmptyBody, WSAuthScheme, WSRequest, WSResponse, readableAsString, writeableOf_JsValue, writeableOf_String, writeableOf_WsBody, writeableOf_urlEncodedSimpleForm}
import play.api.mvc.MultipartFormData.DataPart

import scala.concurrent.{ExecutionContext, Future}
import scala.concurrent.duration.Duration
import scala.util.Try
import javax.inject.{Inject, Named}

/**
 * Every limit below is read once, when the instance is built. Play's Configuration.get throws for
 * a missing path, so construction fails if any of these keys is absent.
 */
class WebRequestManager @Inject()(arcadeParser: ArcadeParser, ws: ArcGISClient,
                                    db: Database, config: Configuration,
                                   licenseUtils: LicensingUtils, stringUtils: WMXStringUtils,
                                   currentTimeFactory: ZonedDateTimeFactory,
                                   jsonPathUtil: JsonPathUtils, portalTokenHelper: PortalTokenHelper,
                                   urlValidator: URLValidator,
                                   @Named("notificationActor") notificationEngine: ActorRef,
                                   logWriter: LogWriter,
                                   implicit val ec: ExecutionContext
                                  ) {

  private val logger = play.api.Logger(getClass)

  /**
   * These are lazy, so the database handles are fetched on first use rather than while the
   * instance is being injected.
   */
  private lazy val jobsDB = db.jobsDB
  private lazy val configDB = db.configDB

  /**
   * Set on the client for each hop through withRequestTimeout, so the limit applies to each
   * request sent, not to the whole redirect chain.
   */
  private val timeoutDuration = config.get[Duration]("wmx.webRequestTimeout")
  /**
   * Compared with the byte length of the body model's toString, checked before any expressions in
   * the body are evaluated.
   */
  private val maxRequestBodyLength = config.get[ConfigMemorySize]("wmx.webRequestMaxRequestBodyLength").toBytes
  /**
   * Enforced only when the license check passes and the request defines output values or retry
   * settings.
   */
  private val maxResponseJSONBodyLength = config.get[ConfigMemorySize]("wmx.webRequestMaxResponseJSONBodyLength").toBytes
  /**
   * Compared with the full response byte count just before an attachment is stored.
   */
  private val maxAttachmentSize = config.get[ConfigMemorySize]("wmx.webRequestMaxAttachmentSize").toBytes
  /**
   * Lower-cased with Locale.ROOT so that removeRestrictedHeaders matches names case-insensitively
   * whatever the default locale is.
   */
  private val restrictedHeaders = config.get[Seq[String]]("wmx.webRequestRestrictedHeaders").
    map(s => s.toLowerCase(Locale.ROOT))
  /**
   * Number of characters of the response body kept in the log message, applied with
   * StringUtils.left.
   */
  private val maxResponseLogBodyLength = 5000
  /**
   * Name of the output that carries the HTTP status. getFirstOutputValue also skips it when it
   * looks for a generated token.
   */
  private val statusKeyName = "Status"
  /**
   * The most redirects followed for one request, as many as the WS client itself would follow.
   */
  private val maxRedirects = config.get[Int]("play.ws.ahc.maxNumberOfRedirects")

  /**
   * Built once and passed to the URL validator together with the URL of each hop.
   */
  private val validationConfig: URLValidationConfiguration = URLValidationConfiguration(
    config.get[Seq[String]]("wmx.webRequestAllowedProtocols"),
    config.get[Seq[String]]("wmx.webRequestBlockedHosts"),
    config.get[Seq[Int]]("wmx.webRequestBlockedPorts"),
    config.get[Boolean]("wmx.webRequestAllowLocal"),
    config.get[Boolean]("wmx.webRequestEnforceValidDomain")
  )

  /**
   * Make a web request and handle parsing and saving outputs/attachments given failure/success.
   *
   * @param requestParams The web request information.
   * @param orgInfo       The organization making the web request.
   * @param ctx           The request context.
   * @param job           The job making the web request.
   * @param stepId        The id of the step making the web request.
   * @return The web request response.
   */
  def doWebRequestForJob(requestParams: WebRequest,
                         orgInfo: OrgInfo,
                         ctx: RequestContext,
                         job: DataStoreJob,
                         stepId: Option[String] = None
                        ): Future[WebRequestResponseInternal] = {
    // Passes the job already in hand, so this goes straight to the overload that takes an
    // Option[DataStoreJob] and skips the job lookup.
    doWebRequestInternal(requestParams, orgInfo, ctx, Some(job), Some(job.jobId),
      stepId, isTokenGenRequest = false)
  }

  /**
   * Make a web request and handle parsing and saving outputs/attachments given failure/success.
   *
   * @param requestParams The web request information.
   * @param orgInfo       The organization making the web request.
   * @param ctx           The request context.
   * @param jobId         The id of the job making the web request.
   * @param stepId        The id of the step making the web request.
   * @return The web request response.
   */
  def doWebRequest(requestParams: WebRequest,
                  orgInfo: OrgInfo,
                  ctx: RequestContext,
                  jobId: Option[String] = None,
                  stepId: Option[String] = None
                 ): Future[WebRequestResponseInternal] = {
    // Only the id is known here, so the overload below loads the job before the request is built.
    doWebRequestInternal(requestParams, orgInfo, ctx, jobId, stepId, isTokenGenRequest = false)
  }

  /**
   * Make a web request and handle parsing and saving outputs/attachments given failure/success.
   *
   * @param requestParams The web request information.
   * @param orgInfo       The organization making the web request.
   * @param ctx           The request context.
   * @param jobId         The id of the job making the web request.
   * @param stepId        The id of the step making the web request.
   * @param isTokenGenRequest Whether this is a request to generate a token, in which case the license check is skipped
   * @return The web request response.
   */
  private def doWebRequestInternal(requestParams: WebRequest,
                           orgInfo: OrgInfo,
                           ctx: RequestContext,
                           jobId: Option[String],
                           stepId: Option[String],
                           isTokenGenRequest: Boolean
                          ): Future[WebRequestResponseInternal] = {

    // The job is loaded only when an id is given. It feeds expression evaluation and the diagram
    // lookup, while the id itself is still passed on for progress records and attachments.
    for {
      // get job if id was passed in, for Arcade parse
      job <- jobId.map { j =>
        jobsDB.getJob(j)(ctx).map { job =>
          Some(job)
        }
      }.getOrElse(Future.successful(None))

      // Because job has type Option[DataStoreJob], this call resolves to the private[models]
      // overload and does not recurse into this one.
      webResponse <- doWebRequestInternal(requestParams, orgInfo, ctx, job, jobId,
        stepId, isTokenGenRequest)
    } yield webResponse
  }

  /**
   * Make a web request and handle parsing and saving outputs/attachments given failure/success.
   *
   * @param requestParams The web request information.
   * @param orgInfo       The organization making the web request.
   * @param ctx           The request context.
   * @param job           The job making the web request if any, for Arcade parse.
   * @param jobId         The id of the job making the web request, for attachments.
   * @param stepId        The id of the step making the web request.
   * @param isTokenGenRequest Whether this is a request to generate a token, in which case the license check is skipped
   * @return The web request response.
   */
  private[models] def doWebRequestInternal(requestParams: WebRequest,
                           orgInfo: OrgInfo,
                           ctx: RequestContext,
                           job: Option[DataStoreJob],
                           jobId: Option[String],
                           stepId: Option[String],
                           isTokenGenRequest: Boolean
                          ): Future[WebRequestResponseInternal] = {
    // Tags every logWriter entry made during this call with the job and step ids, both of which
    // may be None.
    val logDetails = LogDetails(jobId, stepId)

    // validates the url and sends the request with the given method; each redirect is sent as a
    // new request, so that its target is validated too
    class WSRequestHelper(client: WSRequest, redirects: Int = 0) {
      /**
       * Checks the URI of the current hop with the shared validationConfig and the caller's
       * request context.
       */
      private def validate(): Boolean = {
        val url = client.uri.toString
        logger.trace(s"Checking url $url")
        urlValidator.validate(url, validationConfig)(ctx)
      }

      /**
       * A 301, 302 or 303 turns any method but GET, HEAD and OPTIONS into a GET; 307 and 308 send
       * the same request again. The target gets the headers and credentials but not the query
       * parameters of this request.
       */
      private def followRedirect(resp: WSResponse, methodEnum: RequestType,
                                 resend: (WSRequestHelper, RequestType) => Future[WSResponse]): Future[WSResponse] =
        // A Location header is used only with these five codes. For example, a 201 that carries a
        // Location is returned unchanged.
        resp.header(HeaderNames.LOCATION).filter(_ => Seq(301, 302, 303, 307, 308).contains(resp.status)) match {
          // The check runs before the hop is sent. With maxRedirects = 5, helpers 0 to 4 may
          // follow a redirect, and the one that already holds 5 fails on the next redirect.
          case Some(_) if redirects >= maxRedirects =>
            Future.failed(new IllegalStateException(s"More than $maxRedirects redirects"))
          case Some(location) =>
            // For example, a POST that gets a 302 becomes a GET, a PUT that gets a 307 stays a
            // PUT, and a HEAD that gets a 301 stays a HEAD.
            val method = if (resp.status <= 303 && !Seq(RequestType.GET, RequestType.HEAD, RequestType.OPTIONS).contains(methodEnum))
              RequestType.GET else methodEnum
            resend(new WSRequestHelper(client.withUrl(client.uri.resolve(location).toString).withQueryStringParameters(),
              redirects + 1), method)
          case None => Future.successful(resp)
        }

      /**
       * Overload for multipart form bodies given as a stream of data parts. When a redirect
       * resends the request, the same Source is passed to the next hop.
       */
      def callMethod[A](methodEnum: RequestType, body: Source[DataPart, _]): Future[WSResponse] = {
        // Every hop is checked here, including hops reached by redirect, because this helper sends
        // each one.
        validate()
        try {
          (methodEnum match {
            case RequestType.GET => client.get()
            case RequestType.POST => client.post(body)
            case RequestType.PUT => client.put(body)
            case RequestType.DELETE => client.delete()
            case RequestType.HEAD => client.head()
            case RequestType.PATCH => client.patch(body)
            // GET, DELETE, HEAD and OPTIONS are sent without the body, even if one was built.
            case RequestType.OPTIONS => client.options()
          }).flatMap(followRedirect(_, methodEnum, _.callMethod(_, body)))
        } catch {
          // Only exceptions thrown while building or starting the request land here. They are
          // logged and rethrown, while failures of the returned future are handled by the recover
          // that wraps respFuture.
          case e: Throwable =>
            val msg = "Unable to execute web request"
            logger.error(msg, e)
            logWriter.logError(msg, e, logDetails)(ctx)
            throw e
        }
      }

      /**
       * Overload for any body with a BodyWritable in scope. The imported writables cover the
       * url-encoded Map, JsValue, String and EmptyBody cases used below.
       */
      def callMethod[T](methodEnum: RequestType, body: T)(implicit bodyWritable: BodyWritable[T]): Future[WSResponse] = {
        validate()
        try {
          (methodEnum match {
            case RequestType.GET => client.get()
            case RequestType.POST => client.post(body)
            case RequestType.PUT => client.put(body)
            case RequestType.DELETE => client.delete()
            case RequestType.HEAD => client.head()
            case RequestType.PATCH => client.patch(body)
            case RequestType.OPTIONS => client.options()
          }).flatMap(followRedirect(_, methodEnum, _.callMethod(_, body)))
        } catch {
          case e: Throwable =>
            val msg = "Unable to execute web request"
            logger.error(msg, e)
            logWriter.logError(msg, e, logDetails)(ctx)
            throw e
        }
      }
    }

    // the first output value that is not the status output
    def getFirstOutputValue(outputs: Option[StepOutputs]): Option[String] =
      // Skips only the leading Status entries. For example, [Status=200, token=abc] gives "abc",
      // and if the first non-status entry has no value the result is None even when later entries
      // have one.
      outputs.flatMap(_.outputs.flatMap(_.dropWhile(_.name.contains(statusKeyName)).headOption.flatMap(_.value)))

    // The inner request comes from authorization.tokenRequest. It takes the outer request's
    // attachment setting with customName cleared, so a saved token response gets a filename from
    // its headers or the default instead.
    def generateToken(webRequest: WebRequest): Future[String] = {
      val innerRequest = webRequest.authorization.flatMap(_.tokenRequest).getOrElse(
        throw InvalidArgumentException("Missing token request parameters")
      ).copy(attachment = webRequest.attachment.map(x => x.copy(customName = None)))

      // The token is read from an output, so at least one output value must be configured.
      if (innerRequest.outputValues.flatMap(_.headOption).isEmpty) {
        throw InvalidArgumentException("Missing token request output value")
      }
      // Rejects a token request that would itself need a generated token, which would otherwise
      // nest token requests again.
      if (innerRequest.authorization.exists(x => x.authorizationType == RequestAuthType.ApiKeyGenerated ||
        x.authorizationType == RequestAuthType.BearerTokenGenerated)) {
        throw InvalidArgumentException("Invalid token request authorization type")
      }
      logger.trace(s"Generating token from ${innerRequest.baseUrl}")

      // Try turns synchronous throws, such as failed expression evaluation, into a failed future,
      // so the recover below handles both kinds. The jobId overload loads the job again, and
      // isTokenGenRequest = true makes the license count as present so outputs are always parsed.
      Try(doWebRequestInternal(innerRequest, orgInfo, ctx, jobId, stepId, isTokenGenRequest = true)).tryToFuture
        .recover { case e =>
          val msg = "Failed to generate token"
          logger.warn(msg, e)
          logWriter.logWarn(msg, e, logDetails)(ctx)
          throw TokenGenerationException(s"Failed to generate token: ${e.getMessage}")
        }.map { tokenRequestResponse =>
          // Redirects have already been followed, so this is the status of the final hop. For
          // example, a 401 fails here and a 200 goes on to the output check.
          if (tokenRequestResponse.status >= 400) {
            val msg = s"Failed to generate token. Response = $tokenRequestResponse"
            logger.warn(msg)
            logWriter.logWarn(msg, logDetails)(ctx)
            throw TokenGenerationException(s"Failed to generate token: Status = ${tokenRequestResponse.status}")
          }
          logger.trace(s"Generated token from ${innerRequest.baseUrl}")
          // The token is the first output that is not the Status entry, which is appended after
          // the parsed outputs.
          getFirstOutputValue(tokenRequestResponse.outputs).getOrElse {
            val msg = s"Failed to generate token: Response did not contain output value. $tokenRequestResponse"
            logger.warn(msg)
            logWriter.logWarn(msg, logDetails)(ctx)
            throw TokenGenerationException("Failed to generate token: Response did not contain output value")
          }
        }
    }

    // The order is fixed: evaluation context, then URL, headers, query parameters, authorization,
    // credentials, client, body, send, license, outputs and retry values. A throw in any plain
    // assignment fails the whole future.
    for {
      // Without a job id, expressions see an empty progress record list.
      jobProgress <- jobId.map { j =>
        jobsDB.getLatestJobProgress(j)(ctx)
      }.getOrElse(Future.successful(new LatestJobProgressRecords(Nil)))

      // The diagram comes from the job's diagram id and version. Without a job it stays None, and
      // with it attachment saving is skipped.
      diagram <- job.map { j =>
        configDB.getDiagram(j.diagram, j.diagramVersion)(ctx).
          map(d => Some(d))
      }.getOrElse(Future.successful(None))

      url = parseKeyValues(requestParams.pathParams.getOrElse(Seq.empty[KeyValues]), ctx, orgInfo.user, job,
        jobProgress, diagram).foldLeft(requestParams.baseUrl) { (url, kv) =>
        url.replace(s":${kv._1}", kv._2)
      }
      _ = logger.debug("Request URL: " + url)

      // Restricted and malformed headers are filtered on their raw text, before evaluation. Keys
      // and values are then evaluated with decrypt functions turned off, because allowDecrypt
      // keeps its default.
      headers = parseKeyValues(removeRestrictedHeaders(requestParams.headers.getOrElse(Seq.empty[KeyValues])),
        ctx, orgInfo.user, job, jobProgress, diagram, parseKeys = true)
      _ = logger.debug("Request headers: " + headers.toString)

      // Query keys and values are evaluated like headers, with keys evaluated and decrypt
      // functions off.
      queryParams = parseKeyValues(requestParams.queryParams.getOrElse(Seq.empty[KeyValues]),
        ctx, orgInfo.user, job, jobProgress, diagram, parseKeys = true)
      _ = logger.debug("Request query params: " + queryParams.toString)

      // add the authorization to headers/query params, generating a token first where required
      (headersWithAuth, safeHeaders, queryParamsWithAuth, safeQueryParams) <- requestParams.authorization.map { auth =>
        auth.authorizationType match {
          // The key and value are each evaluated twice: with encrypt/decrypt functions for
          // sending, and without them for the reported copy.
          case RequestAuthType.ApiKey =>
            val (parsedKey, parsedNondecryptedKey, parsedValue, parsedNondecryptedValue, addedTo) = auth.apiKey.map { apikey =>
              // Throws only when an API key is configured but has no value. A missing API key is
              // handled by the getOrElse below.
              val apiKeyValue = apikey.value.getOrElse(throw InvalidArgumentException("Missing required API key value"))
              (parseWithEncryptedSettings(apikey.key, ctx, orgInfo.user, job, jobProgress, diagram),
                parseWithoutEncryptedSettings(apikey.key, ctx, orgInfo.user, job, jobProgress, diagram),
                parseWithEncryptedSettings(apiKeyValue, ctx, orgInfo.user, job, jobProgress, diagram),
                parseWithoutEncryptedSettings(apiKeyValue, ctx, orgInfo.user, job, jobProgress, diagram),
                apikey.addedTo)
            }.getOrElse {
              val msg = s"Unrecognized authorization configuration: Type=${auth.authorizationType} requires api key"
              logger.error(msg)
              logWriter.logError(msg, logDetails)(ctx)
              throw InvalidArgumentException("Missing required API key")
            }
            // addedTo decides whether the pair is appended to the query parameters or to the
            // headers. The other collection is passed through unchanged in both copies.
            addedTo match {
              case RequestAuthAPIKeyAddedTo.QueryParams =>
                Future.successful((headers, headers,
                  queryParams ++ Seq((parsedKey, parsedValue)),
                  queryParams ++ Seq((parsedNondecryptedKey, parsedNondecryptedValue))))
              case RequestAuthAPIKeyAddedTo.Header =>
                Future.successful((headers ++ Seq((parsedKey, parsedValue)),
                  headers ++ Seq((parsedNondecryptedKey, parsedNondecryptedValue)),
                  queryParams, queryParams))
            }

          // The key name comes from the configuration and the value from a freshly generated
          // token. The reported copy shows the token as "*****".
          case RequestAuthType.ApiKeyGenerated =>
            val (parsedKey, parsedNondecryptedKey, addedTo) = auth.apiKey.map { apikey =>
              (parseWithEncryptedSettings(apikey.key, ctx, orgInfo.user, job, jobProgress, diagram),
                parseWithoutEncryptedSettings(apikey.key, ctx, orgInfo.user, job, jobProgress, diagram),
                apikey.addedTo)
            }.getOrElse {
              val msg = s"Unrecognized authorization configuration: Type=${auth.authorizationType} requires api key"
              logger.error(msg)
              logWriter.logError(msg, logDetails)(ctx)
              throw InvalidArgumentException("Missing required API key")
            }
            // Given the outer request, generateToken reads its tokenRequest and runs that as a
            // nested request before this request is sent.
            generateToken(requestParams).map { tokenVal =>
              addedTo match {
                case RequestAuthAPIKeyAddedTo.QueryParams =>
                  (headers, headers,
                    queryParams ++ Seq((parsedKey, tokenVal)),
                    queryParams ++ Seq((parsedNondecryptedKey, "*****")))
                case RequestAuthAPIKeyAddedTo.Header =>
                  (headers ++ Seq((parsedKey, tokenVal)),
                    headers ++ Seq((parsedNondecryptedKey, "*****")),
                    queryParams, queryParams)
              }
            }

          // The configured token is evaluated with decrypt functions enabled and sent as a Bearer
          // Authorization header. The reported copy is masked.
          case RequestAuthType.BearerToken =>
            val parsedToken = auth.credentials.flatMap(_.token.map(
              parseWithEncryptedSettings(_, ctx, orgInfo.user, job, jobProgress, diagram))).getOrElse {
              val msg = s"Unrecognized authorization configuration: Type=${auth.authorizationType} requires credential token"
              logger.error(msg)
              logWriter.logError(msg, logDetails)(ctx)
              throw InvalidArgumentException("Missing required credential token")
            }
            Future.successful((headers ++ Seq((HeaderNames.AUTHORIZATION, s"Bearer $parsedToken")),
              headers ++ Seq((HeaderNames.AUTHORIZATION, "Bearer *****")), queryParams, queryParams))

          case RequestAuthType.BearerTokenGenerated =>
            generateToken(requestParams).map { tokenVal =>
              (headers ++ Seq((HeaderNames.AUTHORIZATION, s"Bearer $tokenVal")),
                headers ++ Seq((HeaderNames.AUTHORIZATION, "Bearer *****")), queryParams, queryParams)
            }

          // The portal token helper gets a token for the resolved URL using the caller's token. It
          // is sent in a custom auth header, not in Authorization.
          case RequestAuthType.FederatedToken =>
            portalTokenHelper.getFederatedServerToken(url, ctx.token, false).map { tokenVal =>
              (headers ++ Seq((WorkflowConstants.Security.xEsriAuthHeader, s"Bearer $tokenVal")),
                headers ++ Seq((WorkflowConstants.Security.xEsriAuthHeader, "Bearer *****")), queryParams, queryParams)
            }

          // Basic credentials are applied later through withAuth. Here only a masked Authorization
          // entry is added to the reported headers.
          case RequestAuthType.BasicAuth =>
            Future.successful((headers, headers ++ Seq((HeaderNames.AUTHORIZATION, "Basic *****")),
              queryParams, queryParams))

          // Other types, including NoAuth and DigestAuth, pass both copies through unchanged.
          // Digest credentials are applied later through withAuth.
          case _ =>
            Future.successful((headers, headers, queryParams, queryParams))
        }
      }.getOrElse(Future.successful((headers, headers, queryParams, queryParams)))

      (username, password) = requestParams.authorization.map { a =>
        a.credentials.map { c =>
          (c.username, c.password) match {
            case (Some(username), Some(password)) =>
              (Some(parseWithEncryptedSettings(username, ctx, orgInfo.user, job, jobProgress, diagram)),
                Some(parseWithEncryptedSettings(password, ctx, orgInfo.user, job, jobProgress, diagram)))
            case _ => (None, None)
          }
        }.getOrElse((None, None))
      }.getOrElse((None, None))

      // An IllegalArgumentException while building the client for the URL becomes a
      // WebRequestFailed error. Any other error is rethrown unchanged.
      client <- ws.url(url).recover {
        case e: IllegalArgumentException =>
          val msg = s"Invalid URL $url"
          logger.error(msg, e)
          logWriter.logError(msg, logDetails)(ctx)
          throw WebRequestException.fromName(ErrorName.WebRequestFailed)
        case e => throw e
      }

      // Redirects are followed by WSRequestHelper, so the response status and uri are those of the
      // final hop.
      unAuthedClient = client.addHttpHeaders(headersWithAuth: _*).withQueryStringParameters(queryParamsWithAuth: _*).
        withRequestTimeout(timeoutDuration).withFollowRedirects(false)

      // only used to report the request without secrets
      safeUnusedClient = client.addHttpHeaders(safeHeaders: _*).withQueryStringParameters(safeQueryParams: _*)

      authType = requestParams.authorization.map(_.authorizationType).getOrElse(RequestAuthType.NoAuth)

      // Basic or Digest requires both credentials. If either is missing, the request fails before
      // anything is sent.
      readyClient = (authType, username, password) match {
        case (RequestAuthType.BasicAuth, Some(username), Some(password)) =>
          unAuthedClient.withAuth(username, password, WSAuthScheme.BASIC)
        case (RequestAuthType.DigestAuth, Some(username), Some(password)) =>
          unAuthedClient.withAuth(username, password, WSAuthScheme.DIGEST)
        case (RequestAuthType.BasicAuth, _, _) | (RequestAuthType.DigestAuth, _, _) =>
          val msg = s"Unrecognized authorization configuration: Type=$authType requires credential username and password"
          logger.error(msg)
          logWriter.logError(msg, logDetails)(ctx)
          throw new InvalidArgumentException("Missing required credential username and password")
        case _ => unAuthedClient
      }

      // For example, with a limit of 1 MB the request is rejected when the body's string form is
      // longer than 1048576 bytes.
      _ = if (requestParams.body.exists(b => b.toString.getBytes.length > maxRequestBodyLength)) {
        throw InvalidArgumentException.fromName(ErrorName.WebRequestBodyTooLong, Some(Seq(maxRequestBodyLength.toString)))
      }

      (respFuture, parsedNondecryptedBody) = requestParams.body.map { b =>
        (b.formData, b.urlEncoded, b.raw) match {
          case (Some(formBody), _, _) =>
            // Form keys are not evaluated, but values are evaluated with decrypt enabled and sent
            // as multipart data parts in their original order.
            val parsed = parseKeyValues(formBody.keyValues, ctx, orgInfo.user, job, jobProgress, diagram,
              allowDecrypt = true).map(kv => DataPart(kv._1, kv._2))
            val parsedNondecrypted = parseKeyValues(formBody.keyValues, ctx, orgInfo.user, job, jobProgress, diagram).
              map(kv => s"${kv._1}=${kv._2}").mkString(",")
            logger.debug(s"Request body (form): $parsedNondecrypted")
            (new WSRequestHelper(readyClient).callMethod(requestParams.requestType, Source(parsed.toList)),
              Some(parsedNondecrypted))

          case (_, Some(urlBody), _) =>
            // Turning the pairs into a Map keeps only the last value for a repeated key before it
            // is sent url-encoded.
            val parsed = parseKeyValues(urlBody.keyValues, ctx, orgInfo.user, job, jobProgress, diagram,
              allowDecrypt = true).toMap
            val parsedNondecrypted = parseKeyValues(urlBody.keyValues, ctx, orgInfo.user, job, jobProgress, diagram).
              map(kv => s"${kv._1}=${kv._2}").mkString(",")
            logger.debug(s"Request body (url-encoded): $parsedNondecrypted")
            (new WSRequestHelper(readyClient).callMethod(requestParams.requestType, parsed), Some(parsedNondecrypted))

          case (_, _, Some(raw)) =>
            // The raw content is evaluated twice: once with decrypt functions for sending, and
            // once without them for the report.
            val parsedBody = parseWithEncryptedSettings(raw.content, ctx, orgInfo.user, job, jobProgress, diagram)
            val parsedNondecrypted = parseWithoutEncryptedSettings(raw.content, ctx, orgInfo.user, job, jobProgress, diagram)
            raw.contentType match {
              // For the JSON content type the evaluated text is parsed first, so invalid JSON
              // fails as an InvalidArgumentException before any request is sent.
              case WorkflowConstants.WebRequestContentTypes.JSON =>
                val parsed = try {
                  Json.parse(parsedBody)
                } catch {
                  case e: Throwable =>
                    val msg = "Unable to parse JSON"
                    logger.error(msg, e)
                    logWriter.logError(msg, e, logDetails)(ctx)
                    throw new InvalidArgumentException("Web request body is not valid JSON")
                }
                logger.debug(s"Request body (raw JSON): $parsedNondecrypted")
                (new WSRequestHelper(readyClient).callMethod(requestParams.requestType, parsed), Some(parsedNondecrypted))
              // Any other content type is sent as the evaluated string.
              case _ =>
                logger.debug(s"Request body (raw text): $parsedNondecrypted")
                (new WSRequestHelper(readyClient).callMethod(requestParams.requestType, parsedBody), Some(parsedNondecrypted))
            }

          // A body object with none of the three forms set is sent like a request with no body.
          case _ =>
            logger.debug("No request body")
            (new WSRequestHelper(readyClient).callMethod(requestParams.requestType, EmptyBody), None)
        }
      }.getOrElse {
        logger.debug("No request body")
        (new WSRequestHelper(readyClient).callMethod(requestParams.requestType, EmptyBody), None)
      }

      // make the request
      resp <- respFuture.recover { case e: Throwable =>
        val msg = "Unable to execute web request"
        logger.error(msg, e)
        logWriter.logError(msg, e, logDetails)(ctx)
        throw WebRequestException.fromName(ErrorName.WebRequestFailed)
      }

      // log and record the response
      logMsg = s"Response from ${resp.uri}: status=${resp.status}, " +
        s"body=${StringUtils.left(resp.body[String], maxResponseLogBodyLength)}"
      // Any status outside 200 to 299 is also written to the job log as a warning. A 3xx shows up
      // here only when it was not treated as a redirect, for example a 304 or a 302 without a
      // Location header.
      _ = if (resp.status >= 200 && resp.status < 300) {
        logger.debug(logMsg)
      } else {
        logger.warn(logMsg)
        logWriter.logWarn(logMsg, logDetails)(ctx)
      }

      // Token generation counts as licensed, so its token output is always extracted.
      hasAdvancedLicense <- if (isTokenGenRequest) {Future.successful(true)} else {
        licenseUtils.hasAdvancedLicense(ctx)
      }

      // The size limit applies only when outputs or retry settings are configured. A plain request
      // returns a large body without this check.
      _ = {
        if (hasAdvancedLicense
          && (requestParams.outputValues.nonEmpty || requestParams.retrySettings.nonEmpty)
          && resp.bodyAsBytes.length > maxResponseJSONBodyLength) {
          val msg = s"Unable to parse JSON. Response body is longer than limit of $maxResponseJSONBodyLength"
          logger.error(msg)
          logWriter.logError(msg, logDetails)(ctx)
          throw WebRequestLimitReachedException.fromName(ErrorName.WebRequestFailedToParseOutputsResponseTooLong,
            Some(Seq(maxResponseJSONBodyLength.toString)))
        }
      }

      // Without the advanced license, no outputs, Status entry or attachment are produced.
      stepOutputs <- if (hasAdvancedLicense) {
        val outputs = requestParams.outputValues.map { outputValues =>
          // Outputs are extracted from the response body and headers using the configured JSON
          // paths.
          jsonPathUtil.parseOutputs(outputValues, resp.body, resp.headers)
        }.getOrElse(StepOutputs(None, None, None))

        // The Status output is always appended last, after the parsed outputs.
        val statusOutput = DefaultStepOutput(name = Some(statusKeyName), value = Some(resp.status.toString))
        val outputsWithStatus = outputs.outputs.getOrElse(Nil) :+ statusOutput

        // save any attachments
        requestParams.attachment.filterNot { _ =>
          // if this is a request to generate a token and any output values extracted, don't save the attachment
          isTokenGenRequest && getFirstOutputValue(Some(outputs)).isDefined
        }.map { attachment =>
          ((jobId, diagram) match {
            case (Some(j), Some(d)) =>
              // Try captures the synchronous size-limit throw. Any failure to save is logged as a
              // warning and leaves the attachment id out, without failing the request.
              Try(saveResponseAttachment(resp, attachment, d, ctx, orgInfo.user, j, stepId)).tryToFuture
                .map(a => Some(WMXStringUtils.stripCurlyBraces(a)))
                .recover { case e =>
                  val msg = "Unable to store attachment"
                  logger.warn(msg, e)
                  logWriter.logWarn(msg, logDetails)(ctx)
                  None
                }
            case _ => Future.successful(None)
          }).map { maybeAttachment =>
            // The attachment id output is appended after the Status output.
            val allOutputs = maybeAttachment.map { attachmentId =>
              outputsWithStatus :+ DefaultStepOutput(name = Some(WorkflowConstants.OutputValueKeys.attachmentKeyName),
                value = Some(attachmentId))
            }.getOrElse(outputsWithStatus)
            Some(outputs.copy(outputs = Some(allOutputs)))
          }
        }.getOrElse(Future.successful(Some(outputs.copy(outputs = Some(outputsWithStatus)))))
      } else {
        Future.successful(None)
      }

      // Retry variables are read from the response body only, and only under the advanced license.
      retryExpressionValues = if (hasAdvancedLicense) {
        requestParams.retrySettings.flatMap { retrySettings =>
          retrySettings.expressionVariables.map { expressionValues =>
            jsonPathUtil.parseRetryValues(expressionValues, resp.body)
          }
        }
      } else None

    } yield {
      // Each response header keeps only its first value. A header with no values becomes "".
      val headers: Iterable[KeyValues] = resp.headers.keys.map { key =>
        KeyValues(key, resp.headers.getOrElse(key, Seq.empty).headOption.getOrElse(""))
      }

      // The reported URL and headers come from the masked copies, while the status, body and
      // response headers are the real ones.
      WebRequestResponseInternal(resp.status, resp.body, safeUnusedClient.uri.toString,
        WebRequestParsed(safeHeaders.map { h =>
          KeyValues(h._1, h._2)
        }, parsedNondecryptedBody),
        headers.toSeq, stepOutputs, retryExpressionValues)
    }
  }

  /**
   * For example, "X-Api-Key" passes, "Content Type" is dropped for its space, and a value
   * containing a newline is dropped. An empty key passes this filter but is removed later by
   * parseKeyValues.
   */
  private def removeRestrictedHeaders(keyValues: Seq[KeyValues]): Seq[KeyValues] = {
    keyValues.filter { kv =>
      val notRestricted = !restrictedHeaders.contains(kv.key.toLowerCase(Locale.ROOT))
      val notInvalidKey = kv.key.matches("^[a-zA-Z0-9_\\-]*$")

      // Note: this is a super arbitrary list but hopefully allows common header values
      val notInvalidValue = kv.value.matches("^[a-zA-Z0-9_ :;.,\\\\/\\\"'?!(){}\\[\\]@<>=\\-+*#$&`|~^%]*$")
      logger.debug(s"Header key: ${kv.key} Restricted: ${!notRestricted} Invalid key: ${!notInvalidKey} Invalid value: ${!notInvalidValue}")
      notRestricted && notInvalidKey && notInvalidValue
    }
  }

  /**
   * Entries with an empty key or that are disabled are dropped, and the order of the rest is kept.
   * An evaluation that yields no value raises an exception, which fails the whole request.
   */
  private def parseKeyValues(keyValues: Seq[KeyValues],
                             ctx: RequestContext, user: User,
                             job: Option[DataStoreJob], jobProgress: LatestJobProgressRecords,
                             diagram: Option[DataStoreWorkflowDiagram], stepId: Option[String] = None, allowDecrypt: Boolean = false,
                             parseKeys: Boolean = false): Seq[(String, String)] = {
    def parse(value: String): String = {
      arcadeParser.parseStrict(ctx, user,
        job, jobProgress, stepId, diagram)(value, ArcadeParseMode.Standard, allowDecrypt).getOrElse(
        throw new ArcadeException("Unable to evaluate Arcade")
      )
    }

    // Keys are evaluated only when parseKeys is set. Otherwise they are sent as written, while
    // values are always evaluated.
    keyValues.filter { keyValue => keyValue.key.nonEmpty && keyValue.isEnabled }.map { kv =>
      val key = if (parseKeys) {
        parse(kv.key)
      } else {
        kv.key
      }
      key -> parse(kv.value)
    }
  }

  /**
   * Parse a string using Arcade, allowing encrypted settings.
   *
   * @param toParse    The string to parse.
   * @param ctx        The Request context.
   * @param user       The user making the request.
   * @param job        The job making the web request if any, for populating the Arcade context.
   * @param jobProgress The jobs' progress, for the Arcade context.
   * @param diagram    The diagram for the Arcade context.
   * @param stepId     The step id for the Arcade context.
   * @return The parsed string.
   */
  private def parseWithEncryptedSettings(toParse: String, ctx: RequestContext,
                          user: User,
                          job: Option[DataStoreJob], jobProgress: LatestJobProgressRecords,
                          diagram: Option[DataStoreWorkflowDiagram], stepId: Option[String] = None): String = {
    // The only difference from parseWithoutEncryptedSettings is that encrypt/decrypt functions are
    // enabled here. A None result throws instead of passing an empty value on.
    arcadeParser.parseStrict(ctx, user,
      job, jobProgress, stepId, diagram)(toParse, ArcadeParseMode.Standard, allowEncryptDecryptFunctions = true).getOrElse(
      throw new ArcadeException("Unable to evaluate Arcade")
    )
  }

  /**
   * Parse a string using Arcade and exclude encrypted settings.
   *
   * @param toParse    The string to parse.
   * @param ctx        The Request context.
   * @param user       The user making the request.
   * @param job        The job making the web request if any, for populating the Arcade context.
   * @param jobProgress The jobs' progress, for the Arcade context.
   * @param diagram    The diagram for the Arcade context.
   * @param stepId     The step id for the Arcade context.
   * @return The parsed string.
   */
  private def parseWithoutEncryptedSettings(toParse: String, ctx: RequestContext,
                                         user: User,
                                         job: Option[DataStoreJob], jobProgress: LatestJobProgressRecords,
                                         diagram: Option[DataStoreWorkflowDiagram], stepId: Option[String] = None): String = {
    // With encrypt/decrypt functions disabled, this result is what the reported copies show in
    // place of secret values.
    arcadeParser.parseStrict(ctx, user,
      job, jobProgress, stepId, diagram)(toParse, ArcadeParseMode.Standard, allowEncryptDecryptFunctions = false).getOrElse(
      throw new ArcadeException("Unable to evaluate Arcade")
    )
  }

  /**
   * The size check throws synchronously, not as a failed future, which is why the caller wraps
   * this call in Try.
   */
  private def saveResponseAttachment(response: WSResponse, attachment: RequestAttachment,
                             diagram: DataStoreWorkflowDiagram, ctx: RequestContext, user: User,
                             jobId: String, stepId: Option[String]): Future[String] = {

    // The whole body is already in memory, so its byte count is the stored file size.
    val fileSize = response.bodyAsBytes.size
    if (fileSize > maxAttachmentSize) {
      throw WebRequestLimitReachedException.fromName(ErrorName.WebRequestFailedToSaveAttachmentTooLong,
        Some(Seq(maxAttachmentSize.toString)))
    }

    val currentUser = user.username
    val attachmentId = stringUtils.uniqueUUID
    val attachmentBlobId = Some(stringUtils.uniqueUUID)
    // Name order: customName, with ".txt" added when it has no extension ("report" becomes
    // "report.txt"); then the Content-Disposition filename; then the step name plus a timestamp,
    // so a step "Send Data" gives "Send_Data_<time>.txt".
    val filename = attachment.customName.map { fname =>
      if (FilenameUtils.getExtension(fname).isEmpty) {
        // default to txt if no extension included
        s"$fname.txt"
      } else {
        fname
      }
    }.getOrElse {
      response.header(HeaderNames.CONTENT_DISPOSITION).
        flatMap(h => stringUtils.parseFilenameFromContentDispositionHeader(h)).getOrElse {
        val stepName = stepId.map { stepId =>
          // If the step is not found in the diagram, its id is used in the filename instead.
          DiagramUtils.findStep(diagram.diagramDetails.steps, stepId).
            map(_.name.replaceAll(" ", "_")).getOrElse(stepId)
        }

        val now = DateTimeUtils.formatForFile(currentTimeFactory.now)
        val defaultFilename = stepName.map { stepName =>
          s"${stepName}_$now.txt"
        }.getOrElse(s"$now.txt")
        logger.debug(s"No filename found; assigning default filename: $defaultFilename")
        defaultFilename
      }
    }

    // Illegal characters are removed after the name is chosen. The alias is the base name without
    // extension, so "report.csv" gives "report".
    val cleanFilename: String = filename.replaceAll(WorkflowConstants.illegalFilenameCharRegex, "")

    val alias = FilenameUtils.getBaseName(cleanFilename)

    // The attachment id and the blob id are two separate UUIDs. Only the attachment id is returned
    // to the caller.
    val attachmentDescription = DataStoreJobAttachmentDescription(jobId,
      attachmentId, attachmentBlobId, Some(alias), attachment.folder,
      None, Some(currentUser), Some(currentTimeFactory.now))

    jobsDB.addAttachment(attachmentDescription,
      response.bodyAsSource,
      cleanFilename,
      Some(response.contentType),
      fileSize
    )(ctx).map { _ =>
      // The created date is a second call to now, so it can differ slightly from the time stored
      // in the description.
      val attachment = attachmentDescription.asJobAttachmentDescription().
        copy(createdBy = Some(user.username), createdDate = Some(currentTimeFactory.now))
      val msg = Notification(MessageType.JobAttachmentUpdated,
        AttachmentUpdatedNotificationMessage(
          jobId,
          Some(Seq(attachment)), None, None
      ))
      // The notification is sent with a tell that waits for no reply, and only after the
      // attachment has been added.
      notificationEngine ! SendNotification(ctx.itemId, msg)

      attachmentId
    }
  }
}
