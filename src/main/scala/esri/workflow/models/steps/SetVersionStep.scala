/*
 * Actor step that records which branch version a job uses for one data source. On an execute
 * message it reports running and refuses to run on online builds. Otherwise it loads the job, its
 * diagram and its latest progress, resolves any Arcade expressions in the arguments, and checks
 * that a data source and a version guid or name are present. getStepResponse then matches the data
 * source against the diagram, looks the version up through the VMS client, and writes the job's
 * updated active version list back to the job properties. The future's outcome is handed to a pipe
 * helper with self and the original sender, and the StepResultMessage cases relay it to the
 * sender.
 */
package esri.workflow.models.steps

import javax.inject.Inject

import esri.workflow.WorkflowConstants._
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.da.{Database, JobsDB}
import esri.workflow.models.arcade.ArcadeParser
import esri.workflow.models.da.diagram._
import esri.workflow.models.da.{DataStoreActiveVersion, DataStoreJob, VersionDetails}
import esri.workflow.models.portal.VersionManagementServerClient
import esri.workflow.models.rest.diagram._
import esri.workflow.models.LogWriter
import esri.workflow.utils.JsonHelpers._
import esri.workflow.utils._
import esri.workflow.utils.FutureHelpers._
import esri.workflow.utils.security.EncryptionUtil
import org.apache.commons.lang3.StringUtils
import play.api.libs.json._

import scala.concurrent.{ExecutionContext, Future}

/**
 * Step to set the version within a workflow
 * @param vmsClient A servicing of calling APIs on VMS
 * @param arcadeParser the service for parsing arcade
 * @param encryptionUtil for encrypting data
 *
 */
class SetVersionStep @Inject()(vmsClient: VersionManagementServerClient,
                               arcadeParser: ArcadeParser, dataSourceUtils: DataSourceUtils,
                               encryptionUtil: EncryptionUtil,
                               protected val buildInfo: WorkflowBuildInfo, db: Database,
                               protected val logWriter: LogWriter) extends StepActor {
  override protected val logger = play.api.Logger(getClass)
  /**
   * Lazy, so db.jobsDB is first read when a step runs, not when the actor is built.
   */
  lazy val jobsDB: JobsDB = db.jobsDB

  /**
   * Every future and callback in this step runs on the actor's own dispatcher.
   */
  implicit val ec: ExecutionContext = context.dispatcher

  //actor message handler
  override def stepReceive: Receive = {
    case StepExecuteMessage(stepExecutionInfo, jsonArgs, _) =>
      logger.debug(s"SetVersionStep Json args = $jsonArgs")
      val args: SetVersionArgs = parseArgs[SetVersionArgs](jsonArgs)

      // Sent before the online check, so an online build reports running and then throws.
      sender ! StepRunningMessage(stepExecutionInfo, AllowedAction.ValueSet())

      // check that this step is not being run in online
      if (buildInfo.isOnline) {
        val msg = "SetVersion step is not supported in online"
        logger.warn(msg)
        logWriter.logWarn(msg, stepExecutionInfo.asLogDetails)(RequestContext.ctxToCtxUnknownSchema(stepExecutionInfo.asContext))
        // Thrown synchronously inside receive, so no StepResultMessage is produced for this
        // execution.
        throw StepNotSupportedOnlineException()
      } else {
        (for {
          // sender() is evaluated here in the receive call, before any future completes, so the
          // reply reaches the actor that sent the execute message.
          result <- setVersion(args, stepExecutionInfo, stepExecutionInfo.asContext)
        } yield StepResultMessage(result))
          .pipeToWithExecutionInfo(stepExecutionInfo)(self, sender())
      }

    // Results arriving through the pipe are unwrapped so the sender gets the bare error or
    // finished message.
    case StepResultMessage(Left(err)) => sender() ! err

    case StepResultMessage(Right(finished)) => sender() ! finished

    // Answers a stop with a paused message; nothing in this handler cancels a setVersion future
    // that is still running.
    case msg: StepStopMessage => sender() ! StepPausedMessage(msg.stepExecutionInfo)
  }

  private def setVersion(args: SetVersionArgs, stepExecutionInfo: StepExecutionInfo, ctx: RequestContext): Future[Either[StepErrorMessage, StepFinishedMessage]] = {

    def getStepResponse(dataSource: String, versionGuid: Option[String], versionName: Option[String],
                        job: DataStoreJob, diagram: JobDiagram): Future[Either[StepErrorMessage, StepFinishedMessage]] = {

      // A decentralized diagram matches when a data source's portal item id equals the argument. A
      // centralized diagram matches only a feature service reference whose id equals the argument
      // and that has the branch versioning capability.
      val matchingDataSource = diagram.diagramDetails match {
        case details: DiagramDetailsDecentralized =>
          details.dataSources.find(ds =>
            dataSourceUtils.getDataSourcePortalItemId(ds, ctx) == dataSource)

        case details: DiagramDetails =>
          details.centralizedDataReferences
            .collect { case f: FeatureServiceDataReference => f }
            .find(fs => fs.id == dataSource &&
              dataSourceUtils.checkCapabilityMatch(fs, Seq(FeatureServiceDataReferenceCapabilities.SupportsBranchVersioning)))
      }

      // With no match, the step fails with SetVersionNoMatchingDataSource and logs every candidate
      // source to help debugging.
      if (matchingDataSource.isEmpty) {
        val dataSources = diagram.diagramDetails match {
          case details: DiagramDetailsDecentralized => details.dataSources
          case details: DiagramDetails => details.centralizedDataReferences
        }
        logger.debug(s"Unable to find data source Id $dataSource in data sources $dataSources")
        Future.successful(Left(StepErrorMessage(stepExecutionInfo, "SetVersionNoMatchingDataSource")))
      } else {
        val isWorkflowAdministered = args.workflowAdministered
        for {
          maybeVMSVersion <- matchingDataSource
            .map(ds => vmsClient.findVersionInfo(ds, versionGuid, versionName)(ctx))
            .getOrElse(Future.successful(None))

          // If VMS finds no version for the guid or name, the result is
          // SetVersionNoMatchingVersion and the job is left unchanged.
          updated <- maybeVMSVersion.map { version =>
            // workflow administered versions carry an encrypted fingerprint
            val newVersion = if (isWorkflowAdministered) {
              // Only workflow administered versions get a fingerprint, the encrypted hash of
              // VersionDetails.getFingerprint for this version. Both branches set
              // isCreatedByWorkflow from the argument.
              version.copy(
                fingerprint = Some(encryptionUtil.getEncryptedHash(VersionDetails.getFingerprint(version))),
                isCreatedByWorkflow = isWorkflowAdministered)
            } else {
              version.copy(isCreatedByWorkflow = isWorkflowAdministered)
            }

            // Any entry with the same layerItemId and url is dropped and the new version is
            // appended. For example, [A(l1,u1), B(l2,u2)] plus new(l1,u1) gives [B, new]: a
            // replaced entry moves to the end.
            val updatedVersions: Seq[DataStoreActiveVersion] = if (job.activeVersions.isEmpty) {
              Seq[DataStoreActiveVersion](newVersion)
            }
            else {
              job.activeVersions
                .filterNot(v => v.layerItemId == newVersion.layerItemId && v.url == newVersion.url) ++ Seq[DataStoreActiveVersion](newVersion)
            }

            // The whole list is serialized and passed through toStringValue before being stored
            // under the activeVersions field.
            val updatedVersionsJson: JsValue = toStringValue(Json.toJson(updatedVersions))
            logger.trace(s"Updated version json: $updatedVersionsJson")

            // Step outputs are built only after the write succeeds. Any failure of the update
            // becomes SetVersionFailedToUpdateVersion instead of a failed future.
            jobsDB.updateJobProperties(job.jobId,
              Json.obj(Fields.activeVersions -> updatedVersionsJson))(ctx)
              .map(_ => {
                val output = DefaultStepOutput(
                  value = Some(newVersion.name),
                  name = Some("version"))

                val urlOutput = DefaultStepOutput(
                  value = Some(newVersion.url),
                  name = Some("dataSource"))

                val stepOutputs = Some(StepOutputs(
                  outputs = Some(Seq(output, urlOutput))
                ))
                logger.trace(s"Step outputs: $stepOutputs")
                Right(StepFinishedMessage(stepExecutionInfo, stepOutputs = stepOutputs))
              })
              .recover {
                case error: Throwable =>
                  logger.warn(s"Unable to update job version for job ${job.jobId}: ${error.getMessage}")
                  logger.debug(s"Error updating job version:", error)
                  Left(StepErrorMessage(stepExecutionInfo, "SetVersionFailedToUpdateVersion"))
              }
          }.getOrElse(Future.successful(Left(StepErrorMessage(stepExecutionInfo, "SetVersionNoMatchingVersion"))))
        } yield updated
      }
    }

    // Each argument is trimmed, and a missing one becomes an empty string, so the blank checks
    // below treat None, empty and whitespace alike.
    val dataSourceArg = args.dataSource.map(_.trim).getOrElse("")
    val arcadeSourceExp = args.arcadeSource.map(_.trim).getOrElse("")
    val versionGuidExp = args.versionGuid.map(_.trim).getOrElse("")
    val versionNameExp = args.versionName.map(_.trim).getOrElse("")

    for {
      job <- jobsDB.getJob(stepExecutionInfo.jobId)(ctx)

      // need to parse arguments for arcade expressions
      diagram <- jobsDB.getJobDiagram(job.diagram, job.diagramVersion)(ctx)
      jobProgress <- jobsDB.getLatestJobProgress(job.jobId)(ctx)

      // Arcade is evaluated only for non-blank expressions, and the evaluated result can itself be
      // blank.
      arcadeSource = if (!StringUtils.isBlank(arcadeSourceExp))
        parseArcade(arcadeParser, arcadeSourceExp, job, diagram, jobProgress, stepExecutionInfo.orgInfo.user)(ctx) else arcadeSourceExp

      // The data source is invalid only when both the literal argument and the evaluated Arcade
      // source are blank.
      invalidDataSource = StringUtils.isBlank(dataSourceArg) && StringUtils.isBlank(arcadeSource)

      versionGuid = if (!StringUtils.isBlank(versionGuidExp))
        parseArcade(arcadeParser, versionGuidExp, job, diagram, jobProgress, stepExecutionInfo.orgInfo.user)(ctx) else versionGuidExp

      versionName = if (!StringUtils.isBlank(versionNameExp))
        parseArcade(arcadeParser, versionNameExp, job, diagram, jobProgress, stepExecutionInfo.orgInfo.user)(ctx) else versionNameExp

      // At least one of guid or name must resolve to non-blank text. The data source check runs
      // first, so it decides the error when both fail.
      invalidVersion = StringUtils.isBlank(versionGuid) && StringUtils.isBlank(versionName)

      result <- {
        if (invalidDataSource){
          Future.successful(Left(StepErrorMessage(stepExecutionInfo, "SetVersionInvalidDatasource")))
        } else if (invalidVersion){
          Future.successful(Left(StepErrorMessage(stepExecutionInfo, "SetVersionInvalidVersionNameAndGuid")))
        }else {
          // The literal argument wins over Arcade. For example, dataSource "abc" with an Arcade
          // source also given uses "abc".
          val dataSource = if (!StringUtils.isBlank(dataSourceArg)) dataSourceArg else arcadeSource
          // Blank values become None, so VMS receives only the identifiers that were actually
          // given.
          val versionGuidOpt: Option[String] = if (!StringUtils.isBlank(versionGuid)) Some(versionGuid) else None
          val versionNameOpt: Option[String] = if (!StringUtils.isBlank(versionName)) Some(versionName) else None
          getStepResponse(dataSource, versionGuidOpt, versionNameOpt, job, diagram)
        }
      }
    } yield result
  }
}

/**
 * JSON arguments for the step. Every field except workflowAdministered is optional text that may
 * hold a literal value or an Arcade expression.
 */
case class SetVersionArgs(dataSource: Option[String], arcadeSource: Option[String], versionGuid: Option[String],
                          versionName: Option[String], workflowAdministered: Boolean = false)

object SetVersionArgs {
  /**
   * The Play macro format reads and writes the Option fields as optional JSON properties.
   */
  implicit val format: Format[SetVersionArgs] = Json.format[SetVersionArgs]
}
