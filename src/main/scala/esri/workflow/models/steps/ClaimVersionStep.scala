/*
 * Claims a job's branch versions for the user who runs the step. It matches the job's active
 * versions to the selected data sources that support branch versioning and checks each version's
 * stored fingerprint. It then asks the version management server to change every owner at once.
 * Renamed versions get fresh fingerprints and are saved, together with the untouched versions, to
 * the job's activeVersions property before any per-version error is raised. The result goes back
 * to the sender as a finished or error message.
 */
package esri.workflow.models.steps

import esri.workflow.WorkflowConstants
import esri.workflow.da.JobsDB
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.exceptions.{ErrorName, PortalException, StepExecutionException, WorkflowException}
import esri.workflow.models.da.{DataStoreActiveVersion, VersionDetails}
import esri.workflow.models.portal.VersionManagementServerClient
import esri.workflow.models.rest.diagram._
import esri.workflow.models.steps.AllowedAction.ValueSet
import esri.workflow.models.steps.StepReturnValue._
import esri.workflow.models.{LogDetails, LogWriter}
import esri.workflow.utils.security.EncryptionUtil
import esri.workflow.utils.{DataSourceArgs, DataSourceUtils, JsonHelpers, LatestJobProgressRecords, WorkflowBuildInfo}
import javax.inject.Inject
import org.apache.commons.lang3.StringUtils
import org.apache.pekko.Done
import org.apache.pekko.pattern.pipe
import play.api.Logger
import play.api.libs.json._

import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

class ClaimVersionStep @Inject()(encryptionUtil: EncryptionUtil,
                                 vmsClient: VersionManagementServerClient,
                                 dataSourceUtils: DataSourceUtils,
                                 protected val buildInfo: WorkflowBuildInfo,
                                 db: esri.workflow.da.Database, protected val logWriter: LogWriter)
  extends StepActor {
  override protected val logger: Logger = Logger(this.getClass)
  /**
   * Lazy, so db.jobsDB is read only when a message first needs it.
   */
  lazy val jobsDB: JobsDB = db.jobsDB
  /**
   * The futures below, including the pipeTo, run on this actor's dispatcher.
   */
  implicit val ec: ExecutionContext = context.dispatcher

  override def stepReceive: Receive = {
    case StepExecuteMessage(stepExecutionInfo, jsonArgs, _) =>
      logger.debug(s"ClaimVersionStep Json args = $jsonArgs")

      // The running notice goes out before the online check, so the sender sees it even when the
      // step is then refused.
      sender() ! StepRunningMessage(stepExecutionInfo, ValueSet(), None)
      if (buildInfo.isOnline) {
        val msg = "ClaimVersion step is not supported in online"
        logger.warn(msg)
        logWriter.logWarn(msg, stepExecutionInfo.asLogDetails)(RequestContext.ctxToCtxUnknownSchema(stepExecutionInfo.asContext))
        // This is thrown at once, before any future exists, so the recover block below never
        // handles it.
        throw new StepNotSupportedOnlineException
      }

      val args = parseArgs[ClaimVersionArgs](jsonArgs)

      claimVersions(stepExecutionInfo, args) map { success =>
        if (success)
          StepFinishedMessage(stepExecutionInfo, STEP_SUCCESS, None)
        else
          StepErrorMessage(stepExecutionInfo, "ClaimVersionFailed")
      } recover {
        case e: StepExecutionException =>
          val msg = s"Unable to claim version. Received error: $e, ${e.failureMessage}"
          logger.warn(msg)
          logWriter.logWarn(msg, stepExecutionInfo.asLogDetails)(RequestContext.ctxToCtxUnknownSchema(stepExecutionInfo.asContext))
          StepErrorMessage(stepExecutionInfo, e.failureMessage)
        case e: WorkflowException =>
          val msg = s"Unable to claim version. Received error: $e, ${e.name}"
          logger.warn(msg)
          logWriter.logWarn(msg, stepExecutionInfo.asLogDetails)(RequestContext.ctxToCtxUnknownSchema(stepExecutionInfo.asContext))
          StepErrorMessage(stepExecutionInfo, e.name.getOrElse(ErrorName.ClaimVersionFailed).toString)
        case e: Throwable =>
          val msg = s"Unable to claim version. Received error"
          logger.warn(msg, e)
          logWriter.logWarn(msg, stepExecutionInfo.asLogDetails)(RequestContext.ctxToCtxUnknownSchema(stepExecutionInfo.asContext))
          StepErrorMessage(stepExecutionInfo, ErrorName.ClaimVersionFailed.toString)
      } pipeTo sender()

    // Any other message is logged and dropped with no reply.
    case e =>
      logger.warn(s"Unknown message: $e")
  }


  // Returns whether any version had its owner changed
  private def claimVersions(stepExecutionInfo: StepExecutionInfo, args: ClaimVersionArgs): Future[Boolean] = {
    // Lookups, the fingerprint checks and owner-change failures all end in a failed future, not a
    // false result.
    implicit val ctx: RequestContext = stepExecutionInfo.asContext

    // Job progress is loaded only when arcadeSource is non-blank after trimming. For example,
    // Some("  ") is treated like None and gets empty records.
    def getDataSourceIds(job: esri.workflow.models.da.DataStoreJob,
                         diagram: esri.workflow.models.da.diagram.JobDiagram): Future[Seq[String]] = {

      (if (!StringUtils.isBlank(args.arcadeSource.map(_.trim).getOrElse("")))
        jobsDB.getLatestJobProgress(job.jobId) else Future.successful(LatestJobProgressRecords(Nil))) map { jobProgress =>

        val (dataSources, numDataSourcesInArgs) = dataSourceUtils.getDataSources(job, diagram, args, stepExecutionInfo.orgInfo.user, jobProgress, ctx)
        logger.debug(s"Data sources: $dataSources")

        // A count mismatch means some requested source did not resolve, so the whole step fails.
        if (dataSources.size != numDataSourcesInArgs) {
          throw new StepExecutionException("InvalidDataSources")
        }

        // log any non-matching data sources
        val (matchingDataSources, nonMatchingDataSources) = dataSources.partition {
          // Sources without branch-versioning support are only logged and skipped, not treated as
          // errors.
          x => dataSourceUtils.checkCapabilityMatch(x._2, Seq(FeatureServiceDataReferenceCapabilities.SupportsBranchVersioning))
        }

        if (nonMatchingDataSources.nonEmpty) {
          logger.debug(s"Not running claim version for non-matching data sources: ${nonMatchingDataSources.map(_._2.getName).mkString(",")}")
        }

        logger.debug(s"Using dataSource list: $matchingDataSources")
        logger.debug(s"Found job active versions: ${job.activeVersions}")

        // A decentralized source is identified by its tuple key, a feature service reference by
        // its portal item id. These ids are compared with each version's layerItemId.
        matchingDataSources.map { ds =>
          ds._2 match {
            case _: DataSourceDecentralized => ds._1
            case fsdr: FeatureServiceDataReference => fsdr.portalItem.itemId
          }
        }.toSeq
      }
    }

    for {
      job <- jobsDB.getJob(stepExecutionInfo.jobId)
      diagram <- jobsDB.getJobDiagram(job.diagram, job.diagramVersion)
      matchingDataSourceIds <- getDataSourceIds(job, diagram)
      (matchingVersions, otherVersions) = job.activeVersions partition { version =>
        logger.trace(s"Check if version: $version exists")
        matchingDataSourceIds.exists(_.equals(version.layerItemId))
      }
      // Throwing inside a value binding of the for-comprehension fails the returned future.
      _ = if (matchingVersions.isEmpty) throw new StepExecutionException("VersionCouldNotBeLocated")
      _ = logger.debug(s"${matchingVersions.length} versions that exist within the specified data sources: $matchingVersions")


      // validate fingerprints of each version
      _ = matchingVersions.foreach(version => {
        val fingerprint = version.fingerprint getOrElse {
          val msg = s"Fingerprint does not exist for version: ${version.name}"
          logger.warn(msg)
          logWriter.logWarn(msg, LogDetails(jobId = Some(stepExecutionInfo.jobId), stepId = Some(stepExecutionInfo.stepId)))(RequestContext.ctxToCtxUnknownSchema(ctx))
          throw new StepExecutionException("VersionFingerprintDoesNotExist")
        }

        // If verifyHash throws, that counts as an invalid fingerprint instead of escaping.
        val isValidFingerprint = Try(encryptionUtil.verifyHash(VersionDetails.getFingerprint(version), fingerprint)).getOrElse(false)
        if (!isValidFingerprint) {
          val msg = s"Version ${version.name} has an invalid fingerprint"
          logger.warn(msg)
          logWriter.logWarn(msg, LogDetails(jobId = Some(stepExecutionInfo.jobId), stepId = Some(stepExecutionInfo.stepId)))(RequestContext.ctxToCtxUnknownSchema(ctx))
          throw new StepExecutionException("VersionFingerprintIsInvalid")
        }
      })


      // All owner changes start together here. Each failure is turned into a Left, so the
      // Future.sequence below always completes and collects both outcomes.
      futureResults: Seq[Future[Either[ErrorName, DataStoreActiveVersion]]] = matchingVersions.map { validVersion =>
        val username = stepExecutionInfo.orgInfo.user.username
        (for {
          _ <- vmsClient.changeVersionOwner(validVersion, username, stepExecutionInfo)
          _ = logger.trace(s"validVersion name: ${validVersion.name}")
          // Only the part after the last dot is kept. A version "alice.edits" claimed by bob
          // becomes "bob.edits", and a name with no dot is kept whole under the new prefix.
          versionName = validVersion.name.split('.').last
          versionDetails = validVersion.copy(name = s"$username.$versionName")
          // The hash is built from the renamed details, so it must be recomputed after every
          // rename for later fingerprint checks to pass.
          newHash = encryptionUtil.getEncryptedHash(VersionDetails.getFingerprint(versionDetails))
        } yield {
          Right(versionDetails.copy(fingerprint = Some(newHash)))
        }) recover {
          case e: PortalException =>
            val msg = "Received PortalException while changing version owner"
            logger.error(msg, e)
            logWriter.logError(msg, e, LogDetails(jobId = Some(stepExecutionInfo.jobId), stepId = Some(stepExecutionInfo.stepId)))(RequestContext.ctxToCtxUnknownSchema(ctx))
            // The PortalException's own error name is kept when it has one.
            Left(e.name.getOrElse(ErrorName.ClaimVersionFailed))
          case e: Throwable =>
            val msg = "Received error while changing version owner"
            logger.error(msg, e)
            logWriter.logError(msg, e, LogDetails(jobId = Some(stepExecutionInfo.jobId), stepId = Some(stepExecutionInfo.stepId)))(RequestContext.ctxToCtxUnknownSchema(ctx))
            Left(ErrorName.ClaimVersionFailed)
        }

      }

      results <- Future.sequence(futureResults)
      errors = results collect { case Left(value) => value }
      newVersions = results collect { case Right(value) => value }

      // update job activeVersions property
      _ <- {
        // The property is rewritten only if at least one claim succeeded. The list then holds the
        // new versions first and the others after them.
        if (newVersions.nonEmpty) {
          val allVersions = (newVersions ++ otherVersions) map (Json.toJson(_))
          // The array is stored as a string value rather than as nested JSON.
          val updatedVersionJson = JsonHelpers.toStringValue(Json.toJson(allVersions))

          jobsDB.updateJobProperties(job.jobId, Json.obj(
            WorkflowConstants.Fields.activeVersions -> updatedVersionJson))
        }
        else Future.successful(Done)
      }

      _ = logger.trace("Finished changing owners")
      //send back errors
      _ = errors.map(errorName => throw new StepExecutionException(errorName.toString))

    } yield newVersions.nonEmpty
  }

}

/**
 * selectedSources names the sources to use, and arcadeSource, when non-blank, makes the lookup
 * load the job's latest progress.
 */
case class ClaimVersionArgs(selectedSources: Option[Seq[String]], arcadeSource: Option[String]) extends DataSourceArgs {
  override def withSelectedSources(newSources: Option[Seq[String]]): DataSourceArgs = copy(selectedSources = newSources)
}

object ClaimVersionArgs {
  /**
   * Both fields are Options, so missing JSON keys read as None.
   */
  implicit val format: Format[ClaimVersionArgs] = Json.format[ClaimVersionArgs]
}
