/*
 * Wraps a feature service's VersionManagementServer REST endpoints for branch versions: looking a
 * version up by GUID or name, reconciling and posting it, and changing its owner. Every call goes
 * through `serverRequest` from `AsyncStatusClient`, and the endpoint is derived from the layer's
 * URL. `reconcileAndPost` opens a read session and an edit session under one generated session id
 * and leaves both open when it succeeds. The returned `ReconcileCleanupInfo` carries what
 * `finishReconcileAndPost` needs to close them later. An asynchronous reconcile is polled through
 * `checkReconcileAndPost`.
 */
package esri.workflow.models.portal

import java.time.ZonedDateTime

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Reads._
import play.api.libs.json._
import play.api.libs.functional.syntax._
import esri.workflow.models.steps.ReconcileCleanupInfo
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.models.LogWriter
import esri.workflow.models.da.DataStoreActiveVersion
import esri.workflow.models.rest.diagram.AbstractDataSource
import esri.workflow.models.steps.{ReconcileConflictDetectionType, StepExecutionInfo}
import esri.workflow.exceptions.{ErrorName, PortalException, WorkflowException}
import esri.workflow.utils.{DataSourceUtils, PortalTokenHelper, WMXStringUtils}
import esri.workflow.utils.arcgisClient.ArcGISClient
import org.apache.pekko.Done

import java.util.UUID
import javax.inject.{Inject, Singleton}
import scala.concurrent.{ExecutionContext, Future}

case class VersionSummary
(
  versionName: String,
  versionGuid: String
)

object VersionSummary {
  /**
   * Only these two fields are read and any others in each entry are ignored; an entry missing
   * either one fails the whole parse.
   */
  implicit val reads: Reads[VersionSummary] = (
    (JsPath \ "versionName").read[String] and
      (JsPath \ "versionGuid").read[String]
    )(VersionSummary.apply _)
}

case class ReconcileAndPostResult
(
  results: ReconcileAndPostResultResponse,
  cleanupInfo: ReconcileCleanupInfo
)

object ReconcileAndPostResult {
  implicit val fmt: Format[ReconcileAndPostResult] = Json.format[ReconcileAndPostResult]
}

case class ReconcileAndPostSubmitted
(
  statusUrl: String,
  cleanupInfo: ReconcileCleanupInfo
)

object ReconcileAndPostSubmitted {
  implicit val fmt: Format[ReconcileAndPostSubmitted] = Json.format[ReconcileAndPostSubmitted]
}

/**
 * Holds the body of a finished reconcile; `success` is the only field the server must send.
 */
case class ReconcileAndPostResultResponse
(
  success: Boolean,
  hasConflicts: Option[Boolean] = None,
  moment: Option[ZonedDateTime] = None,
  didPost: Option[Boolean] = None
)

object ReconcileAndPostResultResponse {
  // Missing optional fields fall back to the case class defaults; null values are left out when writing
  implicit val fmt: Format[ReconcileAndPostResultResponse] = Jsonx.formatCaseClass[ReconcileAndPostResultResponse]
}

/**
 * Client of a feature service's VersionManagementServer (branch versions): find versions, reconcile and post them in
 * an edit session, change their owner.
 */
@Singleton
class VersionManagementServerClient @Inject()(ws: ArcGISClient, portalTokenHelper: PortalTokenHelper, dataSourceUtils: DataSourceUtils,
                                              protected val logWriter: LogWriter)(implicit ec: ExecutionContext)
  extends AsyncStatusClient(ws, portalTokenHelper) {

  /**
   * Drops a trailing `/FeatureServer`, with an optional layer index and slash, and appends the VMS
   * path. For example `.../Svc/FeatureServer/3/` becomes `.../Svc/VersionManagementServer`. A URL
   * that does not match is returned unchanged.
   */
  private def vmsUrl(serviceUrl: String): String = serviceUrl.replaceFirst("/FeatureServer(/\\d+)?/?$", "/VersionManagementServer")

  /**
   * Version ids may come with or without braces; the path segment always uses the bare form.
   */
  private def versionUrl(vms: String, versionId: String) = s"$vms/versions/${WMXStringUtils.stripCurlyBraces(versionId)}"

  /**
   * The private URL is preferred over the public one whenever it is set.
   */
  private def vmsUrl(version: DataStoreActiveVersion): String = vmsUrl(version.privateUrl.getOrElse(version.url))

  /** The version of the data source with the given GUID (else name), as an active version of a job. */
  def findVersionInfo(dataSource: AbstractDataSource, versionGuid: Option[String], versionName: Option[String])
                     (implicit ctx: RequestContext): Future[Option[DataStoreActiveVersion]] =
    for {
      (privateUrl, url) <- dataSourceUtils.getDataSourceLayerUrl(dataSource, ctx)
      // The request goes to the private layer URL. `as` throws if `versions` is absent or
      // malformed, which fails the returned future.
      versions <- serverRequest(s"${vmsUrl(privateUrl)}/versions", ctx.token, post = false).map(js => (js \ "versions").as[Seq[VersionSummary]])
    } yield versions.find { v =>
      // A given GUID decides alone, compared case-insensitively with braces stripped, so the name
      // is consulted only when no GUID is passed. If neither is passed, nothing matches and the
      // result is None.
      versionGuid.fold(versionName.exists(_.equalsIgnoreCase(v.versionName)))(
        g => WMXStringUtils.stripCurlyBraces(g).equalsIgnoreCase(WMXStringUtils.stripCurlyBraces(v.versionGuid)))
    }.map(v => DataStoreActiveVersion(v.versionName, url, Some(privateUrl), dataSourceUtils.getDataSourcePortalItemId(dataSource, ctx),
      WMXStringUtils.stripCurlyBraces(v.versionGuid), None, isCreatedByWorkflow = false, None, None, None, None))

  /** Starts an edit session and reconciles (and, with `withPost`, posts) the version: Left while it still runs. */
  def reconcileAndPost(version: DataStoreActiveVersion, abortIfConflicts: Boolean, async: Boolean,
                       conflictDetection: ReconcileConflictDetectionType, withPost: Boolean, token: String)
                      (implicit ctx: RequestContext): Future[Either[ReconcileAndPostSubmitted, ReconcileAndPostResult]] = {
    // A fresh session id is made per call, upper-cased and wrapped in braces. The same id is used
    // for the read session, the edit session, and the later cleanup.
    val cleanupInfo = ReconcileCleanupInfo(vmsUrl(version), version.versionId, version.name, s"{${UUID.randomUUID()}}".toUpperCase)
    val url = versionUrl(cleanupInfo.url, version.versionId)
    val session = Seq("sessionId" -> cleanupInfo.sessionId)
    for {
      _ <- serverRequest(s"$url/startReading", token, session)
      // Only failures after the read session has opened trigger cleanup here. A failing
      // `startReading` fails the call directly, with no session to end.
      reply <- (for {
        _ <- serverRequest(s"$url/startEditing", token, session)
        reply <- serverRequest(s"$url/reconcile", token, session ++ Seq("abortIfConflicts" -> abortIfConflicts.toString,
          "conflictDetection" -> conflictDetection.entryName, "withPost" -> withPost.toString, "async" -> async.toString))
      } yield reply).recoverWith { case e =>
        logger.warn(s"Reconcile of version ${version.name} failed; ending its session", e)
        // Runs the cleanup and then rethrows the original error whether or not the cleanup
        // succeeded, so the caller sees the reconcile failure.
        finishReconcileAndPost(cleanupInfo, token).transform(_ => scala.util.Failure(e))
      }
    } yield (reply \ "statusUrl").asOpt[String] match {
      case Some(statusUrl) => Left(ReconcileAndPostSubmitted(statusUrl, cleanupInfo))
      case None => Right(ReconcileAndPostResult(reply.as[ReconcileAndPostResultResponse], cleanupInfo))
    }
  }

  /** Polls an asynchronous reconcile: Left with the status while it runs, Right with its result. */
  def checkReconcileAndPost(statusUrl: String, token: String)
                           (implicit ctx: RequestContext): Future[Either[StatusResponse, ReconcileAndPostResultResponse]] =
    checkStatus[ReconcileAndPostResultResponse](statusUrl, token, ctx)

  /** Ends the edit session the reconcile opened (saving its edits), then the read session. */
  def finishReconcileAndPost(cleanupInfo: ReconcileCleanupInfo, token: String)(implicit ctx: RequestContext): Future[Done] = {
    val url = versionUrl(cleanupInfo.url, cleanupInfo.versionId)
    val session = Seq("sessionId" -> cleanupInfo.sessionId)
    // A failed `stopEditing` is only logged, so `stopReading` is still attempted. A failure of
    // `stopReading` is not recovered and fails the returned future.
    serverRequest(s"$url/stopEditing", token, session :+ ("saveEdits" -> "true")).recover { case e =>
      logger.warn(s"Unable to stop editing version ${cleanupInfo.versionName}", e)
      Done
    }
      .flatMap(_ => serverRequest(s"$url/stopReading", token, session)).map(_ => Done)
  }

  /** Makes `newOwner` the owner of the version; fails with a `PortalException` naming the error when refused. */
  def changeVersionOwner(version: DataStoreActiveVersion, newOwner: String, stepExecutionInfo: StepExecutionInfo)
                        (implicit ctx: RequestContext): Future[Done] =
    // Uses the caller's token from the request context rather than an explicit one, unlike the
    // reconcile methods.
    serverRequest(s"${versionUrl(vmsUrl(version), version.versionId)}/alter", ctx.token, Seq("ownerName" -> newOwner))
      .map(_ => Done).recover { case e: WorkflowException =>
        throw new PortalException(e.getMessage, e, Some(ErrorName.ClaimVersionFailed), e.details)
      }
}
