/*
 * Reconciles, and optionally posts, each job version that backs a branch-versioned data source, as
 * an asynchronous step. initiate calls execute, which loads the job, its diagram and its latest
 * progress, resolves the data sources and maps each one to an active version of the job. It then
 * gets a token and submits every version to the version management client. If any submission is
 * still running, onSubmitted stores the status URLs with their cleanup infos and starts polling
 * through onCheckStatus. rebuildCheckStatusMessage rebuilds that polling message from the stored
 * details, and onComplete finishes each session and then applies the success, conflict and post
 * rules.
 */
package esri.workflow.models.steps

import esri.workflow.WorkflowConstants
import esri.workflow.da.JobsDB
import esri.workflow.exceptions.StepExecutionException
import esri.workflow.models.LogWriter
import esri.workflow.models.arcade.{ArcadeParseMode, ArcadeParser}
import esri.workflow.models.da.DataStoreJob
import esri.workflow.models.da.diagram.Diagram
import esri.workflow.models.portal.{ReconcileAndPostResult, ReconcileAndPostSubmitted, VersionManagementServerClient}
import esri.workflow.models.rest.diagram.{DataSourceDecentralized, FeatureServiceDataReference, FeatureServiceDataReferenceCapabilities}
import esri.workflow.utils.{DataSourceUtils, JobProgressRecordUtils, LatestJobProgressRecords, PortalTokenHelper, WorkflowBuildInfo}
import esri.workflow.utils.JsonHelpers.JsResultValidator
import esri.workflow.utils.distributed.TimerService
import org.apache.pekko.actor.ActorRef
import play.api.libs.json.Json

import javax.inject.Inject
import scala.concurrent.duration.{DurationInt, FiniteDuration}
import scala.concurrent.Future

object ReconcileAndPostStep {

  /**
   * Polling message without a reply target; statusUrls and cleanupInfos are parallel sequences, so
   * position i of one belongs to position i of the other.
   */
  final private[steps] case class ReconcileAndPostCheckStatusMessageNoSender(stepExecutionInfo: StepExecutionInfo,
                                                                              statusUrls: Seq[String],
                                                                              cleanupInfos: Seq[ReconcileCleanupInfo],
                                                                              args: ReconcileAndPostArgs,
                                                                              waitDuration: FiniteDuration) extends CheckStatusMessageArgs[ReconcileAndPostArgs] {
    override def withSender(originalSender: ActorRef): CheckStatusMessageArgsWithSender[ReconcileAndPostArgs] = {
      ReconcileAndPostCheckStatusMessageArgsWithSender(stepExecutionInfo, statusUrls, cleanupInfos, args, waitDuration, originalSender)
    }
  }

  /**
   * Private, so only withSender builds this form, and it is the only shape onCheckStatus accepts.
   */
  final private case class ReconcileAndPostCheckStatusMessageArgsWithSender(stepExecutionInfo: StepExecutionInfo,
                                                                            statusUrls: Seq[String],
                                                                            cleanupInfos: Seq[ReconcileCleanupInfo],
                                                                            args: ReconcileAndPostArgs,
                                                                            waitDuration: FiniteDuration,
                                                                            originalSender: ActorRef) extends CheckStatusMessageArgsWithSender[ReconcileAndPostArgs]

}

class ReconcileAndPostStep @Inject()(vmsClient: VersionManagementServerClient,
                                     dataSourceUtils: DataSourceUtils,
                                     arcadeParser: ArcadeParser,
                                     protected val logWriter: LogWriter,
                                     protected val jobsDB: JobsDB,
                                     protected val buildInfo: WorkflowBuildInfo,
                                     protected val timerService: TimerService,
                                     protected val portalTokenHelper: PortalTokenHelper,
                                     protected val jobProgressRecordUtils: JobProgressRecordUtils)
  extends AsyncStepActor[ReconcileAndPostArgs, Seq[ReconcileAndPostSubmitted], Seq[ReconcileAndPostResult]](
    "ReconcileAndPost", supportsOnline = false, allowCancellation = false) {

  import AsyncStepActor._
  import ReconcileAndPostStep._
  override protected val logger = play.api.Logger(getClass)

  /**
   * Also the error code thrown when onCheckStatus finds a finished check without a result.
   */
  override protected val failureMessage = "ReconcileFailed"

  /**
   * Any failure from execute, including specific codes such as InvalidDataSources or
   * VersionCouldNotBeLocated, is replaced here by ReconcileFailedInvalidDatasources, so callers
   * only ever see that one code from initiation.
   */
  override protected def initiate(stepExecutionInfo: StepExecutionInfo, args: ReconcileAndPostArgs): Future[AsyncStepInternalResults[ReconcileAndPostArgs, Seq[ReconcileAndPostSubmitted], Seq[ReconcileAndPostResult]]] = {
    // Credentials are masked before the arguments are logged
    logger.trace(s"Reconcile and post ${args.copy(password = args.password.map(_ => "***"), tokenToUse = args.tokenToUse.map(_ => "***"))}")
    execute(args, stepExecutionInfo).recover {
      case e: Throwable => {
        val errorMessage = "Reconcile failed. Unable to resolve one or more datasources."
        logger.error(errorMessage, e)
        logWriter.logError(errorMessage)(stepExecutionInfo.asContext)
        throw StepExecutionException("ReconcileFailedInvalidDatasources")
      }
    }
  }

  /**
   * Both the details JSON and the message come from the same status sequence, which keeps URLs and
   * cleanup infos in step; rebuildCheckStatusMessage later parses these details back into
   * ReconcileAndPostDetail values.
   */
  override protected def onSubmitted(stepExecutionInfo: StepExecutionInfo, args: ReconcileAndPostArgs, status: Seq[ReconcileAndPostSubmitted]): (String, Option[String], CheckStatusMessageArgs[ReconcileAndPostArgs]) = {
    val details = status.map(s => ReconcileAndPostDetail(s.statusUrl, s.cleanupInfo))
    (WorkflowConstants.StepTypes.ReconcileAndPost, Some(Json.toJson(details).toString()), ReconcileAndPostCheckStatusMessageNoSender(stepExecutionInfo, status.map(_.statusUrl), status.map(_.cleanupInfo), args, 10.seconds))
  }

  override protected def onCheckStatus(msg: CheckStatusMessageArgsWithSender[ReconcileAndPostArgs]): Future[Either[(String, CheckStatusMessageArgs[ReconcileAndPostArgs]), Seq[ReconcileAndPostResult]]] = {
    msg match {
      case ReconcileAndPostCheckStatusMessageArgsWithSender(stepExecutionInfo, statusUrls, cleanupInfos, args, waitDuration, _) =>
        // A missing tokenToUse is logged as a warning and replaced by the organisation token of
        // the execution.
        val tokenToUse = args.tokenToUse.getOrElse {
          val msg = "Reconcile and post args did not include tokenToUse. Falling back to execution token."
          logger.warn(msg)
          logWriter.logWarn(msg, stepExecutionInfo.asLogDetails)(stepExecutionInfo.asContext)
          stepExecutionInfo.orgInfo.token
        }
        // All status URLs are checked concurrently; Future.sequence keeps the URL order and fails
        // as a whole if any single check fails.
        Future.sequence(statusUrls.map(vmsClient.checkReconcileAndPost(_, tokenToUse)(stepExecutionInfo.asContext))).map { results =>
          // One unfinished operation keeps the whole step polling, and operations that already
          // finished are checked again on the next round.
          val isRunning = results.exists(_.isLeft)
          logger.debug(s"Reconcile and post is still running?: ${isRunning}")
          if (isRunning) {
            logger.debug(s"Reconcile and post operations not finished running yet. Checking again in 10s")
            // The same URLs, cleanup infos, args and waitDuration are sent back, so each round
            // polls the identical set.
            Left((WorkflowConstants.StepTypes.ReconcileAndPost, ReconcileAndPostCheckStatusMessageNoSender(stepExecutionInfo, statusUrls, cleanupInfos, args, waitDuration)))
          }
          else {
            logger.debug(s"Reconcile and post operations are finished!")

            // Results are paired with cleanup infos by position; for URLs u1 and u2 with infos c1
            // and c2, the result of u1 goes with c1 and the result of u2 with c2.
            Right(results.map(_.getOrElse {
              val msg = s"Unexpected error when checking the status for reconcile and post. Not all results are complete."
              logger.error(msg)
              logWriter.logError(msg, stepExecutionInfo.asLogDetails)(stepExecutionInfo.asContext)
              throw StepExecutionException(failureMessage)
            }).zip(cleanupInfos).map(x => ReconcileAndPostResult(x._1, x._2)))
          }
        }
      case _ => throw new Exception(s"Mismatched message: ReconcileAndPost received msg ${msg.getClass.getName}")
    }
  }

  /**
   * Each session is finished first, and only then are the counts checked, so cleanup runs even
   * when the step is about to fail; the counts come from the polled results, not from the finish
   * calls.
   */
  override protected def onComplete(stepExecutionInfo: StepExecutionInfo, args: ReconcileAndPostArgs, result: Seq[ReconcileAndPostResult]): Future[(Boolean, Option[StepOutputs])] = {
    logger.debug(s"Cleaning up reconcile edit session")
    implicit val ctx = stepExecutionInfo.asContext
    // Unlike onCheckStatus, the fallback here is the token of the context built from the execution
    // info.
    Future.sequence(result.map(r => vmsClient.finishReconcileAndPost(r.cleanupInfo, args.tokenToUse.getOrElse {
      val msg = "Reconcile and post args did not include tokenToUse. Falling back to execution token."
      logger.warn(msg)
      logWriter.logWarn(msg, stepExecutionInfo.asLogDetails)(stepExecutionInfo.asContext)
      ctx.token
    }))).map { results =>
      logger.trace(s"Reconcile and post complete. Results = $result")
      // Rules are checked in a fixed order: success first, then conflicts, then posting; with 3
      // versions and 2 successes the step fails with "Only 2 of 3" and ReconcileFailed before
      // conflicts are looked at.
      val successCount = result.count(_.results.success)
      if (successCount != result.size) {
        val errorMessage = s"Reconcile failed. Only $successCount of ${result.size} versions were reconciled."
        logger.error(errorMessage)
        logWriter.logError(errorMessage)(stepExecutionInfo.asContext)
        throw StepExecutionException("ReconcileFailed")
      }

      // A missing hasConflicts counts as no conflict, and conflicts only fail the step when
      // abortOnConflict is set.
      val conflictsCount = result.count(_.results.hasConflicts.getOrElse(false))
      if (args.abortOnConflict && conflictsCount > 0) {
        val errorMessage = s"Reconcile failed. $conflictsCount of ${result.size} versions had conflicts."
        logger.error(errorMessage)
        logWriter.logError(errorMessage)(stepExecutionInfo.asContext)
        throw StepExecutionException("ReconcileFailedConflictsExist")
      }

      // A missing didPost counts as not posted; with postVersions and 3 versions of which 2
      // posted, the step fails. On success, every output is a JSON array in result order, except
      // dataSourceNames, which is taken from the args that execute or the rebuild filled in.
      val postsCount = result.count(_.results.didPost.getOrElse(false))
      if (args.postVersions && postsCount < result.size) {
        val errorMessage = s"Reconcile failed. Only $postsCount of ${result.size} versions were posted."
        logger.error(errorMessage)
        logWriter.logError(errorMessage)(stepExecutionInfo.asContext)
        throw StepExecutionException("ReconcileFailedDidNotPost")
      }

      (true, Some(StepOutputs(Some(List(
        DefaultStepOutput(Some(Json.toJson(result.map(_.results.hasConflicts)).toString()), Some("hasConflicts")),
        DefaultStepOutput(Some(Json.toJson(result.map(_.results.didPost)).toString()), Some("didPosts")),
        DefaultStepOutput(Some(Json.toJson(result.map(_.results.moment)).toString()), Some("moments")),
        DefaultStepOutput(Some(Json.toJson(result.map(_.cleanupInfo.versionName)).toString()), Some("versions")),
        DefaultStepOutput(Some(Json.toJson(args.dataSourceNames).toString()), Some("dataSourceNames"))
      )))))
    }
  }

  /**
   * Rebuilds the polling message from stored details, looking up the job, diagram and progress
   * again and getting a fresh token, since the args may not hold the token and names that execute
   * added.
   */
  override protected def rebuildCheckStatusMessage(stepExecutionInfo: StepExecutionInfo, details: String, args: ReconcileAndPostArgs): Future[(String, CheckStatusMessageArgs[ReconcileAndPostArgs])] = {
    implicit val ctx = stepExecutionInfo.asContext
    for {
      job <- jobsDB.getJob(stepExecutionInfo.jobId)
      diagram <- jobsDB.getJobDiagram(job.diagram, job.diagramVersion)
      jobProgress <- jobsDB.getLatestJobProgress(job.jobId)
      tokenToUse <- getTokenForReconcile(args, stepExecutionInfo, job, jobProgress, diagram)
    } yield {
      // The stored value is parsed twice: the outer JSON holds a "details" string, and that string
      // is itself a JSON array of detail entries.
      val detailsJson = (Json.parse(details) \ "details").validate[String].handleJsError
      val detailsSeq = Json.parse(detailsJson).validate[Seq[ReconcileAndPostDetail]].handleJsError
      val dataSources = dataSourceUtils.getDataSources(job, diagram, args, stepExecutionInfo.orgInfo.user, jobProgress, ctx)
      // Uses the same branch-versioning filter as execute, so the rebuilt dataSourceNames match
      // the ones the first run stored.
      val dataSourceNames = dataSources._1.filter(ds => dataSourceUtils.checkCapabilityMatch(ds._2, Seq(FeatureServiceDataReferenceCapabilities.SupportsBranchVersioning))).map(ds => ds._2.getName).toSeq
      val updatedArgs = args.copy(dataSourceNames = Some(dataSourceNames), tokenToUse = Some(tokenToUse))
      (WorkflowConstants.StepTypes.ReconcileAndPost, ReconcileAndPostCheckStatusMessageNoSender(stepExecutionInfo, detailsSeq.map(_.statusUrl), detailsSeq.map(_.cleanupInfo), updatedArgs, 10.seconds))
    }
  }

  private def execute(args: ReconcileAndPostArgs, stepExecutionInfo: StepExecutionInfo): Future[AsyncStepInternalResults[ReconcileAndPostArgs, Seq[ReconcileAndPostSubmitted], Seq[ReconcileAndPostResult]]] = {
    implicit val ctx = stepExecutionInfo.asContext

    for {
      job <- jobsDB.getJob(stepExecutionInfo.jobId)
      diagram <- jobsDB.getJobDiagram(job.diagram, job.diagramVersion)
      jobProgress <- jobsDB.getLatestJobProgress(job.jobId)
      results <- {
        val dataSources = dataSourceUtils.getDataSources(job, diagram, args, stepExecutionInfo.orgInfo.user, jobProgress, ctx)
        // The second value is the number of data sources named in the args; if fewer resolved, at
        // least one could not be found, so the step stops.
        val numDataSourcesInArgs = dataSources._2
        logger.debug(s"Data sources: ${dataSources._1}")
        if (dataSources._1.size != numDataSourcesInArgs) {
          throw StepExecutionException("InvalidDataSources")
        }

        // Sources without branch versioning are skipped and only logged, not reported as errors.
        val (matchingDataSources, nonMatchingDataSources) = dataSources._1.partition(ds => {
          dataSourceUtils.checkCapabilityMatch(ds._2, Seq(FeatureServiceDataReferenceCapabilities.SupportsBranchVersioning))
        })

        if (nonMatchingDataSources.nonEmpty) {
          logger.debug(s"Not running reconcile and post for non-matching data sources: ${nonMatchingDataSources.map(_._2.getName).mkString(",")}")
        }
        logger.debug(s"Using dataSource list: $matchingDataSources")

        logger.debug(s"Found job active versions: ${job.activeVersions}")

        val versions = matchingDataSources.map(ds => {
          // The active version is matched by the layer item id of the data source
          val idToMatch = ds._2 match {
            case _: DataSourceDecentralized => ds._1
            case dataRef: FeatureServiceDataReference => dataRef.portalItem.itemId
          }
          // Every matching source must have an active version; a single missing one fails the
          // whole step before any reconcile is submitted.
          job.activeVersions.find(_.layerItemId.equals(idToMatch)).getOrElse {
            val errorMessage = s"Reconcile failed. Unable to find a version for datasource ${ds._2.getName}."
            logger.error(errorMessage)
            logWriter.logError(errorMessage, stepExecutionInfo.asLogDetails)(stepExecutionInfo.asContext)
            throw StepExecutionException("VersionCouldNotBeLocated")
          }
        }).toSeq
        // The token is only requested after every version has resolved, so credential parsing and
        // token generation are skipped when versions are missing.
        getTokenForReconcile(args, stepExecutionInfo, job, jobProgress, diagram).flatMap { tokenToUse =>
          // All versions are submitted concurrently; each result is Left while the operation is
          // still running on the server and Right once it has finished.
          Future.sequence(versions.map(version => vmsClient.reconcileAndPost(version, args.abortOnConflict, args.isAsync, args.selectedConflictDetectionMethod, args.postVersions, tokenToUse))).map { results =>
            // Storing the names and the token in the args lets onCheckStatus, onComplete and the
            // outputs reuse them without resolving them again.
            val updatedArgs = args.copy(dataSourceNames = Some(matchingDataSources.map(_._2.getName).toSeq), tokenToUse = Some(tokenToUse))
            // If any submission is Left, only the Left entries go on to polling and the finished
            // Right results are left out; for example, with 3 versions where 2 are Left, polling
            // covers just those 2. The step completes straight away only when all are Right.
            val isRunningAsync = results.exists(_.isLeft)
            AsyncStepInternalResults(stepExecutionInfo, if (isRunningAsync) Left((results.flatMap(_.left.toOption), 10.seconds)) else Right(results.flatMap(_.toOption)), updatedArgs)
          }
        }
      }
    } yield results
  }

  private def getTokenForReconcile(args: ReconcileAndPostArgs,
                                   stepExecutionInfo: StepExecutionInfo,
                                   job: DataStoreJob,
                                   jobProgress: LatestJobProgressRecords,
                                   diagram: Diagram): Future[String] = {
    // Arcade expressions, including encrypted settings tokens, are resolved in the job's context;
    // when parsing yields nothing, the raw string is used as it is.
    def parseWithEncryptedSettings(toParse: String): String = {
      arcadeParser.parseStrict(stepExecutionInfo.asContext, stepExecutionInfo.orgInfo.user, Some(job), jobProgress, diagram = Some(diagram))(toParse = toParse, parseMode = ArcadeParseMode.Standard, supportExtendedEncryptedSettingsToken = true).getOrElse(toParse)
    }

    // Running as another user needs both username and password, otherwise
    // ReconcileFailedInvalidUserConfig is thrown; the generated token lasts 2 days.
    if (args.runAsDifferentUser) {
      val username = parseWithEncryptedSettings(args.username.getOrElse(throw StepExecutionException("ReconcileFailedInvalidUserConfig")))
      val password = parseWithEncryptedSettings(args.password.getOrElse(throw StepExecutionException("ReconcileFailedInvalidUserConfig")))
      logger.debug(s"Getting token for reconcile operation for user ${username}")
      portalTokenHelper.generateTokenUsingPassword(username, password, 2.days)
    } else {
      // Without a different user, the organisation token of the execution is used directly.
      Future.successful(stepExecutionInfo.orgInfo.token)
    }
  }
}
