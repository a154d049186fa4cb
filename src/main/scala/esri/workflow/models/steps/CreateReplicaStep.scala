/*
 * Runs a workflow step that has a feature service build a replica of a job's data source, waits
 * for it to finish, then downloads the result and records it on the job as an active version.
 * initiate picks the data source and evaluates the replica name, output folder, optional Pro
 * location and geometry. It then creates the folder, submits the request and stores the evaluated
 * values back into the args. onSubmitted saves a detail record with the status URL, onCheckStatus
 * polls that URL until a result arrives, and rebuildCheckStatusMessage rebuilds the polling
 * message from the saved detail. onComplete downloads the geodatabase, looks up the replica's
 * version and appends it, with a fingerprint hash, to the job's active versions.
 */
package esri.workflow.models.steps

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import enumeratum.{Enum, EnumEntry, PlayJsonEnum}
import esri.workflow.WorkflowConstants
import esri.workflow.WorkflowConstants.StepTypes
import esri.workflow.da.JobsDB
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.exceptions.StepExecutionException
import esri.workflow.models.arcade.ArcadeParser
import esri.workflow.models.da.VersionDetails
import esri.workflow.models.portal.VersionManagementServerClient
import esri.workflow.models.rest.ActiveVersion
import esri.workflow.models.rest.diagram.{DataSourceDecentralized, FeatureServiceDataReference}
import esri.workflow.models.steps.AsyncStepActor.AsyncStepInternalResults
import esri.workflow.models.{LogWriter, da, rest}
import esri.workflow.utils.JsonHelpers.JsResultValidator
import esri.workflow.utils._
import esri.workflow.utils.arcgisClient.DownloadHelper
import esri.workflow.utils.distributed.TimerService
import esri.workflow.utils.security.EncryptionUtil
import org.apache.pekko.actor.ActorRef
import play.api.libs.json.{Format, Json}

import java.io.IOException
import java.nio.file.{FileSystem, Files}
import javax.inject.Inject
import scala.concurrent.Future
import scala.concurrent.duration.{DurationInt, FiniteDuration}
import scala.language.postfixOps

/**
 * Polling messages for the step, in a form without a sender and a form that carries the actor to
 * reply to.
 */
object CreateReplicaStep {
  /**
   * The status URL, args and wait are kept, so every poll repeats the same check; withSender adds
   * the original sender.
   */
  final private[steps] case class CreateReplicaCheckStatusMessageNoSender(
    stepExecutionInfo: StepExecutionInfo,
    statusUrl:         String,
    args:              CreateReplicaArgs,
    waitDuration:      FiniteDuration)
    extends CheckStatusMessageArgs[CreateReplicaArgs] {

    override def withSender(originalSender: ActorRef): CheckStatusMessageArgsWithSender[CreateReplicaArgs] =
      CreateReplicaCheckStatusMessageArgsWithSender(stepExecutionInfo, statusUrl, args, waitDuration, originalSender)
  }
  /**
   * Private to the companion, so only this step builds it; onCheckStatus matches on it.
   */
  final private case class CreateReplicaCheckStatusMessageArgsWithSender(
    stepExecutionInfo: StepExecutionInfo,
    statusUrl:         String,
    args:              CreateReplicaArgs,
    waitDuration:      FiniteDuration,
    originalSender:    ActorRef)
    extends CheckStatusMessageArgsWithSender[CreateReplicaArgs]
}

// noinspection TypeAnnotation
class CreateReplicaStep @Inject()(
  arcadeParser:            ArcadeParser,
  dataSourceUtils:         DataSourceUtils,
  protected val logWriter: LogWriter,
  fs:                      FileSystem,
  featureServiceUtils:     FeatureServiceUtils,
  versionManagementServerClient: VersionManagementServerClient,
  downloadHelper:          DownloadHelper,
  encryptionUtil:          EncryptionUtil,
  siteFolderUtils:         SiteFolderUtils,
  protected val jobsDB:    JobsDB,
  protected val buildInfo: WorkflowBuildInfo,
  protected val timerService: TimerService,
  protected val portalTokenHelper: PortalTokenHelper,
  protected val jobProgressRecordUtils:  JobProgressRecordUtils)
    extends AsyncStepActor[CreateReplicaArgs, CreateReplicaSubmitted, CreateReplicaResult](
      "CreateReplica",
      supportsOnline = false,
      allowCancellation = false
    ) {
  override protected val logger = play.api.Logger(this.getClass)
  /**
   * Message key used for a failed step.
   */
  override protected val failureMessage = "CreateReplicaFailed"

  /**
   * True when any active version already recorded on the job points at the given layer item id; an
   * empty activeVersions list gives false. initiate uses it to refuse a second replica or version
   * for the same data source.
   */
  private def hasExistingReplicaOrVersion(job: da.DataStoreJob, itemId: String): Boolean = {
    logger.trace(
      s"Checking whether job ${job.jobId} with active versions ${job.activeVersions} has version/replica for $itemId"
    )
    job.activeVersions.exists(v => v.layerItemId == itemId)
  }

  /**
   * Appends "<jobName>_<itemId>" with a backslash separator whatever the file system is: "C:\out"
   * with job "Job_1" and item "abc" gives "C:\out\Job_1_abc", and "C:\out\" gives the same without
   * a doubled backslash. An empty string is returned unchanged and None stays None.
   */
  private def getProReplicaLocationPath(proReplicaLocation: Option[String], jobName: String, ctx: RequestContext): Option[String] = {
    proReplicaLocation.map { p =>
      if (p.nonEmpty) {
        val jobNameSuffix = s"${jobName}_${ctx.itemId}"
        if (p.takeRight(1) == "\\") p + jobNameSuffix else p + "\\" + jobNameSuffix
      } else p
    }
  }

  /**
   * Resolves every input, makes the output folder and submits the replica request. The result
   * pairs the submitted status with a 10 second wait and args that hold the evaluated values,
   * which onSubmitted and onComplete read later.
   */
  override protected def initiate(
    stepExecutionInfo: StepExecutionInfo,
    args:              CreateReplicaArgs
  ): Future[AsyncStepInternalResults[CreateReplicaArgs, CreateReplicaSubmitted, CreateReplicaResult]] = {
    logger.trace(s"Creating replicas $args")
    implicit val ctx: RequestContext = stepExecutionInfo.asContext

    for {
      job          <- jobsDB.getJob(stepExecutionInfo.jobId)
      diagram      <- jobsDB.getJobDiagram(job.diagram, job.diagramVersion)
      jobProgress  <- jobsDB.getLatestJobProgress(job.jobId)
      // Only the first data source in the first element of the returned tuple is used; any others
      // are ignored.
      maybeDS       = dataSourceUtils
        .getDataSources(job, diagram, args, stepExecutionInfo.orgInfo.user, jobProgress, ctx)
        ._1
        .headOption
      // With no data source the throw fails the surrounding future with InvalidDataSources.
      dsAndId      <- Future.successful(maybeDS.getOrElse(throw StepExecutionException("InvalidDataSources")))
      (dsId, ds)    = dsAndId
      // A decentralized source is identified by its own id and a feature service reference by its
      // portal item id; this id is checked against the job's active versions.
      itemId        = ds match {
        case _: DataSourceDecentralized        => dsId
        case d: FeatureServiceDataReference    => d.portalItem.itemId
      }
      _             = logger.trace(s"Checking whether job ${job.jobId} has existing replica for datasource ${ds.getName}")
      result       <- if (hasExistingReplicaOrVersion(job, itemId)) Future.failed(StepExecutionException("CreateReplicaExistingReplicaOrVersion"))
                      else Future.successful {
                        val replicaName: String = {
                          // With no name given the default expression "{{jobName($job)}}" is
                          // evaluated, so the replica is named after the job.
                          val rn = args.replicaName.getOrElse("{{jobName($job)}}")
                          parseArcade(arcadeParser, rn.trim, job, diagram, jobProgress, stepExecutionInfo.orgInfo.user)
                        }
                        val replicaLocation: String = {
                          val replicaBase = parseArcade(arcadeParser, args.replicaLocation.trim, job, diagram, jobProgress, stepExecutionInfo.orgInfo.user)
                          // An expression that evaluates to an empty string stops the step before
                          // any path is built.
                          if (replicaBase.isEmpty) {
                            throw StepExecutionException("CreateReplicaNoReplicaLocation")
                          }
                          // A relative base is resolved against the site output folder, for
                          // example "replicas" under "/srv/out" becomes "/srv/out/replicas". With
                          // no output folder configured the step fails with
                          // CreateReplicaInvalidPath.
                          val basePath = fs.getPath(replicaBase)
                          val joinedBasePath =
                            if (basePath.isAbsolute) replicaBase
                            else {
                              val outputFolder = siteFolderUtils.getOutputFolder.getOrElse(throw new StepExecutionException("CreateReplicaInvalidPath"))
                              fs.getPath(outputFolder, replicaBase).normalize.toString
                            }

                          // Each match of the illegal filename pattern in the job name becomes
                          // "_". The final folder is "<base>/<cleanedName>_<ctx.itemId>", so each
                          // job and item gets its own folder.
                          val cleanedName = job.jobName.replaceAll(WorkflowConstants.illegalFilenameCharRegex, "_")
                          fs.getPath(joinedBasePath, s"${cleanedName}_${ctx.itemId}").toString
                        }

                        // The Pro location gets the same cleaned job name suffix, joined with a
                        // backslash and not resolved through the file system.
                        val maybeProReplicaLocation = {
                          val cleanedName = job.jobName.replaceAll(WorkflowConstants.illegalFilenameCharRegex, "_")
                          getProReplicaLocationPath(args.proReplicaLocation, cleanedName, ctx)
                        }

                        logger.trace(s"Creating replica $replicaName @ $replicaLocation")

                        (replicaName, replicaLocation, maybeProReplicaLocation)
                      }
      (replicaName, replicaLocation, maybeProReplicaLocation) = result
      // JobLocation uses the geometry stored for the job, as a string. Arcade evaluates the
      // expression from the args and fails with CreateReplicaNoLocation when none is given.
      geometryDefinition <- args.geometryDefinitionType match {
                              case ReplicaGeometryDefinitionType.JobLocation =>
                                jobsDB.getJobLocation(stepExecutionInfo.jobId).map { jobLocation =>
                                  jobLocation.geometry.toString
                                }
                              case ReplicaGeometryDefinitionType.Arcade =>
                                val geom = args.geometryArcadeExpression.getOrElse(
                                  throw StepExecutionException("CreateReplicaNoLocation")
                                )
                                Future.successful(
                                  parseArcade(arcadeParser, geom, job, diagram, jobProgress, stepExecutionInfo.orgInfo.user)
                                )
                            }
      // Preconditions
      _                   = logger.trace(s"Replica geometry is $geometryDefinition")
      // A blank geometry fails the step; the throw runs inside the comprehension, so it becomes a
      // failed future.
      _                  <- if (geometryDefinition.isBlank) {
                              throw StepExecutionException("CreateReplicaNoLocation")
                            }
                            else Future.successful(())
      // Create output path
      _                   = logger.debug(s"Creating replica location $replicaLocation")
      // createDirectories also creates missing parents and does not fail when the folder already
      // exists. An IOException is written to the logger and to the job log, then turned into a
      // step failure of its own; other exceptions are not caught here.
      _                  <- try {
                              Future.successful(Files.createDirectories(fs.getPath(replicaLocation)))
                            }
                            catch {
                              case t: IOException =>
                                val msg =
                                  s"Unable to create replica output location $replicaLocation. Please ensure the ArcGIS Server service account has correct permissions to the replica output location"
                                logger.error(msg, t)
                                logWriter.logError(msg, stepExecutionInfo.asLogDetails)(RequestContext.ctxToCtxUnknownSchema(ctx))
                                Future.failed(StepExecutionException("CreateReplicaUnableCreateReplicaLocation"))
                            }
      (privateUrl, _)    <- dataSourceUtils.getDataSourceLayerUrl(ds, ctx)
      // Submit job
      createReplicaResult <- featureServiceUtils
                               .createReplica(
                                 privateUrl,
                                 replicaName,
                                 args.selectedSublayerIds,
                                 geometryDefinition,
                                 args.replicaOptions
                               )
      // Storing the evaluated name, folder, Pro location and data source means later phases do not
      // evaluate the expressions again.
      updatedArgs          = args.copy(
                               replicaName = Some(replicaName),
                               replicaLocation = replicaLocation,
                               proReplicaLocation = maybeProReplicaLocation,
                               parsedDataSource = Some(ds)
                             )
    } yield AsyncStepInternalResults(stepExecutionInfo, Left((createReplicaResult, 10 seconds)), updatedArgs)
  }

  /**
   * The detail is saved as a JSON array with one element, which rebuildCheckStatusMessage later
   * reads with head. The get on parsedDataSource relies on initiate having set it.
   */
  override protected def onSubmitted(
    stepExecutionInfo: StepExecutionInfo,
    args:              CreateReplicaArgs,
    status:            CreateReplicaSubmitted
  ): (String, Option[String], CheckStatusMessageArgs[CreateReplicaArgs]) = {
    val checkStatusUrl = status.statusUrl
    val detail         = CreateReplicaDetail(args.replicaName, args.replicaLocation, args.parsedDataSource.get.getName, checkStatusUrl)
    val json           = Json.toJson(Seq(detail)).toString
    (
      StepTypes.CreateReplica,
      Some(json),
      CreateReplicaStep.CreateReplicaCheckStatusMessageNoSender(stepExecutionInfo, checkStatusUrl, args, 10 seconds)
    )
  }

  /**
   * A Right from the status check ends polling with the result. A Left wraps a new sender-less
   * message with the same URL, args and wait, so the next poll repeats the check. Any other
   * message type throws.
   */
  override protected def onCheckStatus(
    msg: CheckStatusMessageArgsWithSender[CreateReplicaArgs]
  ): Future[Either[(String, CheckStatusMessageArgs[CreateReplicaArgs]), CreateReplicaResult]] = {
    msg match {
      case checkMsg: CreateReplicaStep.CreateReplicaCheckStatusMessageArgsWithSender =>
        featureServiceUtils
          .checkCreateReplica(checkMsg.statusUrl)(checkMsg.stepExecutionInfo.asContext)
          .map {
            case Right(crs) => Right(crs)
            case Left(_)    =>
              val crMsg = CreateReplicaStep.CreateReplicaCheckStatusMessageNoSender(
                checkMsg.stepExecutionInfo,
                checkMsg.statusUrl,
                checkMsg.args,
                checkMsg.waitDuration
              )

              Left(StepTypes.CreateReplica -> crMsg)
          }
      case x                                                                     =>
        throw new Exception(s"Mismatched message: CreateReplicaStep received msg ${x.getClass.getName}")
    }
  }

  /**
   * Downloads the replica into the folder chosen by initiate, then records it on the job and
   * returns the replica's layer ids and the data source name as outputs.
   */
  override protected def onComplete(
    stepExecutionInfo: StepExecutionInfo,
    args:              CreateReplicaArgs,
    result:            CreateReplicaResult
  ): Future[(Boolean, Option[StepOutputs])] = {
    implicit val ctx: RequestContext = stepExecutionInfo.asContext
    logger.trace(s"Created replica. Results = $result")

    val url    = result.resultUrl
    val output = fs.getPath(args.replicaLocation)
    logger.trace(s"Downloading mobile geodatabase from $url to $output")
    for {
      outFilename                          <- downloadHelper
                                                .downloadFile(url, output, Seq.empty)
                                                .recover {
                                                  case t: Throwable =>
                                                    val msg = s"Unable to download replica geodatabase from $url to $output"
                                                    logger.error(msg, t)
                                                    logWriter.logError(msg, t, stepExecutionInfo.asLogDetails)(RequestContext.ctxToCtxUnknownSchema(ctx))
                                                    throw StepExecutionException("CreateReplicaDownloadFailed")
                                                }
      _                                     = logger.trace("Done downloading file")
      // The data source comes from the args set by initiate, not from the diagram.
      dataSource                           <- Future.successful(args.parsedDataSource.getOrElse(throw StepExecutionException("InvalidDataSources")))
      (privateUrl, layerUrl)               <- dataSourceUtils.getDataSourceLayerUrl(dataSource, ctx)
      _                                     = logger.trace(s"Getting replica details for ${result.replicaName}")
      // The replica record supplies the version name used below and the layer list used for the
      // outputs.
      replicaDetails                       <- featureServiceUtils.getReplica(privateUrl, result.replicaID)
      _                                     = logger.trace(s"Getting version ID for ${replicaDetails.replicaVersion}")
      // The version is looked up by name; when it is not found the step fails with
      // CreateReplicaUnableToRetrieveVersion.
      maybeVersionInfo                     <- versionManagementServerClient.findVersionInfo(dataSource, None, Some(replicaDetails.replicaVersion))
      versionInfo                          <- Future.successful(maybeVersionInfo.getOrElse(throw StepExecutionException("CreateReplicaUnableToRetrieveVersion")))
      // The job is read again, so the new entry is appended to the active versions stored at
      // completion time, not at initiation.
      job                                  <- jobsDB.getJob(stepExecutionInfo.jobId)
      createdVersionHashJson               <- Future.successful {
                                                val outPath = fs.getPath(outFilename).getFileName
                                                // The downloaded file name is joined to the Pro
                                                // folder with a backslash, for example
                                                // "D:\rep\Job_1_abc" and "x.gdb" give
                                                // "D:\rep\Job_1_abc\x.gdb". An empty Pro location
                                                // stays empty.
                                                val maybeProLocation = args.proReplicaLocation.map { p =>
                                                  if (p.isEmpty) p else p + "\\" + outPath
                                                }

                                                val activeVersion =
                                                  ActiveVersion(
                                                    replicaDetails.replicaVersion,
                                                    layerUrl,
                                                    Some(privateUrl),
                                                    dataSourceUtils.getDataSourcePortalItemId(dataSource, ctx),
                                                    WMXStringUtils.stripCurlyBraces(versionInfo.versionId),
                                                    Some(result.replicaName),
                                                    Some(result.replicaID),
                                                    Some(outFilename),
                                                    maybeProLocation
                                                  )
                                                logger.trace(s"Writing new active version ${activeVersion}")
                                                // The fingerprint of the new active version is
                                                // hashed and stored with it.
                                                val fingerprintHash = encryptionUtil.getEncryptedHash(VersionDetails.getFingerprint(activeVersion))

                                                val versionWithHash = Json.toJson(da.DataStoreActiveVersion(activeVersion.name, activeVersion.url, activeVersion.privateUrl, activeVersion.layerItemId, activeVersion.versionId, Some(fingerprintHash), true, activeVersion.replicaName, activeVersion.replicaId, activeVersion.replicaLocation, activeVersion.proReplicaLocation))
                                                // Existing entries are written back with the new one
                                                // appended last, and the whole array is stored as
                                                // one string value under activeVersions.
                                                val allVersions = job.activeVersions.map(Json.toJson(_)) :+ versionWithHash
                                                JsonHelpers.toStringValue(Json.toJson(allVersions))
                                              }
      // A failed job update is logged, then reported as CreateReplicaUpdateJobFailed.
      _                                    <- jobsDB.updateJobProperties(
                                                stepExecutionInfo.jobId,
                                                Json.obj(WorkflowConstants.Fields.activeVersions -> createdVersionHashJson)
                                              )
                                                .recover {
                                                  case t: Throwable =>
                                                    val msg = s"Unable to update replication information for job ${stepExecutionInfo.jobId}:"
                                                    logger.error(msg, t)
                                                    logWriter.logError(msg, t, stepExecutionInfo.asLogDetails)(RequestContext.ctxToCtxUnknownSchema(ctx))
                                                    throw StepExecutionException("CreateReplicaUpdateJobFailed")
                                                }
      // Outputs are a JSON array of the replica's layer ids under "layers" and a one-element array
      // of the data source name under "dataSourceNames".
      layerJson                             = Json.toJson(replicaDetails.layers.map(l => l.id)).toString
    } yield (true, Some(StepOutputs(Some(Seq(DefaultStepOutput(Some(layerJson), Some("layers")), DefaultStepOutput(args.parsedDataSource.map(ds => Json.toJson(Seq(ds.getName)).toString), Some("dataSourceNames")))))))
  }

  /**
   * Rebuilds the polling message from saved step details: a JSON object whose "details" field is
   * the string written by onSubmitted. Only the first detail entry is used, so an empty array
   * throws. The Pro location is not saved in the detail, so it is computed again from the args and
   * the job name.
   */
  override protected def rebuildCheckStatusMessage(
    stepExecutionInfo: StepExecutionInfo,
    details:           String,
    args:              CreateReplicaArgs
  ): Future[(String, CheckStatusMessageArgs[CreateReplicaArgs])] = {
    val detailsJson        = (Json.parse(details) \ "details").validate[String].handleJsError
    val detailsObj         = Json.parse(detailsJson).validate[Seq[CreateReplicaDetail]].handleJsError.head
    implicit val ctx: RequestContext = stepExecutionInfo.asContext
    for {
      job <- jobsDB.getJob(stepExecutionInfo.jobId)
      diagram <- jobsDB.getJobDiagram(job.diagram, job.diagramVersion)
    } yield {
      logger.debug(s"Step details: $detailsObj")
      // The data source is found again by its saved name in the job's diagram.
      val ds = dataSourceUtils.getDataSourceByName(diagram, detailsObj.dsName)
      logger.debug(s"Datasource = $ds")
      val cleanedName        = job.jobName.replaceAll(WorkflowConstants.illegalFilenameCharRegex, "_")
      val msg                = CreateReplicaStep.CreateReplicaCheckStatusMessageNoSender(
        stepExecutionInfo,
        detailsObj.statusUrl,
        args.copy(
          replicaName = detailsObj.replicaName,
          replicaLocation = detailsObj.replicaLocation,
          proReplicaLocation = getProReplicaLocationPath(args.proReplicaLocation, cleanedName, ctx),
          parsedDataSource = ds
        ),
        10 seconds
      )
      (StepTypes.CreateReplica, msg)
    }
  }
}

/**
 * Step arguments: the name, location, geometry and source fields are configured as expressions or
 * selections. parsedDataSource is empty until initiate fills it. replicaOptions and the sublayer
 * ids are passed straight to the service request.
 */
case class CreateReplicaArgs(
  replicaName:              Option[String] = None,
  replicaLocation:          String,
  proReplicaLocation: Option[String] = None,
  selectedSublayerIds:      Option[Seq[Int]] = None,
  selectedSources:          Option[Seq[String]],
  arcadeSource:             Option[String],
  geometryDefinitionType:   ReplicaGeometryDefinitionType,
  geometryArcadeExpression: Option[String],
  replicaOptions:           Long = 0,
  isAsync:                  Boolean = true,
  parsedDataSource:         Option[rest.diagram.AbstractDataSource] = None)
    extends DataSourceArgs with AsyncArgs {
  /**
   * Changes only the selected sources; every other argument is kept.
   */
  override def withSelectedSources(newSources: Option[Seq[String]]): DataSourceArgs = this.copy(selectedSources = newSources)
}
object CreateReplicaArgs {
  /**
   * JSON format generated for the case class, including its default values.
   */
  implicit val format: Format[CreateReplicaArgs] = Jsonx.formatCaseClass[CreateReplicaArgs]
}
/**
 * What is saved while the replica is being built: the evaluated name and folder, the data source
 * name and the status URL, enough to resume polling.
 */
case class CreateReplicaDetail(
  replicaName:     Option[String],
  replicaLocation: String,
  dsName:          String,
  statusUrl:       String)
object CreateReplicaDetail       {implicit val format: Format[CreateReplicaDetail] = Json.format[CreateReplicaDetail]}

/**
 * How the replica's geometry is chosen: from the job's stored location or from an Arcade
 * expression.
 */
sealed trait ReplicaGeometryDefinitionType extends EnumEntry
/**
 * With PlayJsonEnum each value is read and written in JSON by its entry name, which by default is
 * the object name.
 */
object ReplicaGeometryDefinitionType           extends Enum[ReplicaGeometryDefinitionType] with PlayJsonEnum[ReplicaGeometryDefinitionType] {

  case object JobLocation extends ReplicaGeometryDefinitionType

  case object Arcade extends ReplicaGeometryDefinitionType

  /**
   * findValues collects the case objects declared above.
   */
  val values: IndexedSeq[ReplicaGeometryDefinitionType] = findValues
}
