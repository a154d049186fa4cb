/*
 * Implements a workflow step actor that picks who a job is assigned to, either by asking a user or
 * by a spatial lookup, along with the JSON argument models it reads. Each incoming message is
 * parsed into one of two argument shapes, chosen by whether the step uses centralized data
 * references. For the Spatial method the actor takes the centroid of the job's location, queries a
 * feature layer with it, and finishes with the single hit's link id value as the assignee. For any
 * other method it sends an info-required notification and finishes when the user's response
 * arrives. Both paths build the same two outputs and may add an assignment override.
 */
package esri.workflow.models.steps

import javax.inject.{Inject, Named}

import org.apache.pekko.actor.ActorRef
import org.apache.pekko.pattern.pipe
import com.esri.core.geometry.MapGeometry
import enumeratum.{Enum, EnumEntry, PlayJsonEnum}
import esri.workflow.actors._
import esri.workflow.da.featureLayer.{QueryOptions, RequestContext}
import esri.workflow.da.JobsDB
import esri.workflow.exceptions.JobLocationException
import esri.workflow.models.{ActivityManager, LogWriter}
import esri.workflow.models.rest._
import esri.workflow.models.rest.diagram.FeatureServiceDataReference
import esri.workflow.utils.FutureHelpers._
import esri.workflow.utils._
import esri.workflow.utils.JsonHelpers._
import esri.workflow.{exceptions, WorkflowConstants}
import play.api.libs.json._

import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

/**
 * Serialized by PlayJsonEnum as the entry name, so JSON holds "UserDefined" or "Spatial"; the
 * actor treats every value other than Spatial as the prompting path.
 */
sealed trait AssignmentMethod extends EnumEntry

object AssignmentMethod extends Enum[AssignmentMethod] with PlayJsonEnum[AssignmentMethod] {
  val values = findValues

  case object UserDefined extends AssignmentMethod
  case object Spatial extends AssignmentMethod
}

case class UserDefinedAssignmentOptions(groupId: Option[String])

object UserDefinedAssignmentOptions {
  implicit val format: Format[UserDefinedAssignmentOptions] = Json.format[UserDefinedAssignmentOptions]
}

/**
 * Common view over both spatial option shapes, so the actor reads assignedType and existingData
 * without caring which argument variant was parsed.
 */
sealed trait AbstractSpatialAssignmentOptions {
  val assignedType: AssignedType
  val existingData: Option[AbstractFeatureLayerTableDefinition]
}

/**
 * Decentralized form: the layer to query is described fully inline rather than through a reference
 * id.
 */
case class SpatialAssignmentOptionsDecentralized(assignedType: AssignedType,
                                                 existingData: Option[FeatureLayerTableDefinitionDecentralized])
                                                  extends AbstractSpatialAssignmentOptions

object SpatialAssignmentOptionsDecentralized {
  implicit val format: Format[SpatialAssignmentOptionsDecentralized] = Json.format[SpatialAssignmentOptionsDecentralized]
}

case class SpatialAssignmentOptions(assignedType: AssignedType,
                                    existingData: Option[FeatureLayerTableDefinition]) extends AbstractSpatialAssignmentOptions

object SpatialAssignmentOptions {
  implicit val format: Format[SpatialAssignmentOptions] = Json.format[SpatialAssignmentOptions]
}

/**
 * The link id names the feature attribute whose value becomes the assignee, and it is also the
 * only name passed to QueryOptions.
 */
sealed trait AbstractFeatureLayerTableDefinition {
  val linkId: String
}

/**
 * layerId is a String here and is passed through as is when the feature service properties are
 * built.
 */
case class FeatureLayerTableDefinitionDecentralized(itemId: String,
                                                    itemType: Option[ExtendedPropertyItemType],
                                                    layerId: String,
                                                    portalType: PortalType,
                                                    portalUrl: Option[String],
                                                    linkId: String,
                                                    tableAlias: String,
                                                    tableName: String,
                                                    serviceUrl: String) extends AbstractFeatureLayerTableDefinition

object FeatureLayerTableDefinitionDecentralized {
  implicit val format: Format[FeatureLayerTableDefinitionDecentralized] = Json.format[FeatureLayerTableDefinitionDecentralized]
}

/**
 * Centralized form: the portal item comes from the data reference with this id, and the Int
 * layerId is turned into a string when properties are built.
 */
case class FeatureLayerTableDefinition(centralizedDataReferenceId: String,
                                       layerId: Int,
                                       linkId: String) extends AbstractFeatureLayerTableDefinition

object FeatureLayerTableDefinition {
  implicit val format: Format[FeatureLayerTableDefinition] = Json.format[FeatureLayerTableDefinition]
}

/**
 * Returned by parseStepArgs, so all handlers in the actor work against this trait whatever the
 * data-reference mode.
 */
sealed trait AbstractAdvancedAssignmentArgs {
  val assignmentMethod: AssignmentMethod
  val userDefinedAssignmentOptions: Option[UserDefinedAssignmentOptions]
  val spatialData: Option[AbstractSpatialAssignmentOptions]

  //An optional message to prompt the user for the assignment with.
  val userPrompt: Option[String]

  //Optional boolean describing whether or not to force a group assignment.
  val forceGroupAssignment: Option[Boolean]

  //Optional boolean describing whether or not to automatically switch the assignment for the actual assignee if the assignment was to a group or another user.
  val automaticallySwitchAssignment: Option[Boolean]

  val canComment: Option[Boolean]

  val commentRequired: Option[Boolean]
}

/**
 * The Option fields use Play's nullable reads, so keys missing from the JSON arguments come back
 * as None.
 */
case class AdvancedAssignmentArgsDecentralized(assignmentMethod: AssignmentMethod,
                                               userDefinedAssignmentOptions: Option[UserDefinedAssignmentOptions],
                                               spatialData: Option[SpatialAssignmentOptionsDecentralized],
                                               userPrompt: Option[String],
                                               forceGroupAssignment: Option[Boolean],
                                               automaticallySwitchAssignment: Option[Boolean],
                                               canComment: Option[Boolean] = None,
                                               commentRequired: Option[Boolean] = None) extends AbstractAdvancedAssignmentArgs

object AdvancedAssignmentArgsDecentralized {
  implicit val format: Format[AdvancedAssignmentArgsDecentralized] = Json.format[AdvancedAssignmentArgsDecentralized]
}

case class AdvancedAssignmentArgs(assignmentMethod: AssignmentMethod,
                                  userDefinedAssignmentOptions: Option[UserDefinedAssignmentOptions],
                                  spatialData: Option[SpatialAssignmentOptions],
                                  userPrompt: Option[String],
                                  forceGroupAssignment: Option[Boolean],
                                  automaticallySwitchAssignment: Option[Boolean],
                                  canComment: Option[Boolean] = None,
                                  commentRequired: Option[Boolean] = None) extends AbstractAdvancedAssignmentArgs

object AdvancedAssignmentArgs {
  implicit val format: Format[AdvancedAssignmentArgs] = Json.format[AdvancedAssignmentArgs]
}

/**
 * Its message becomes the error text of the StepErrorMessage when the spatial query fails with it.
 */
case class AdvancedAssignmentException(message: String) extends exceptions.WorkflowException(message)

class AdvancedAssignmentStep @Inject()(protected val stringUtils: WMXStringUtils,
                                       protected val geomUtils: GeomUtils,
                                       protected val jobsDB: JobsDB,
                                       protected val activityManager: ActivityManager,
                                       @Named("notificationActor") notificationEngineInstance: ActorRef,
                                       protected val logWriter: LogWriter,
                                       protected val currentTimeFactory: ZonedDateTimeFactory,
                                       featureServiceUtils: FeatureServiceUtils,
                                       protected val buildInfo : WorkflowBuildInfo) extends StepActor
  with StepComments {

  override protected val notificationEngineActor: ActorRef = notificationEngineInstance
  protected val logger = play.api.Logger(getClass)
  /**
   * Runs the Future callbacks of the spatial query; they only build messages and never touch actor
   * state.
   */
  implicit private val executionContext: ExecutionContext = context.dispatcher

  override def stepReceive: Receive = {
    case StepExecuteMessage(stepExecutionInfo, jsonArgs, stepHelp) =>
      logger.debug(s"AdvancedAssignmentStep Json args = $jsonArgs")
      // The sender is captured before any asynchronous work, because sender() is not valid once
      // this message has been handled and the query result is piped back later.
      val s = sender()
      val args = parseStepArgs(stepExecutionInfo, jsonArgs)
      args.assignmentMethod match {
        case AssignmentMethod.Spatial =>
          // Running is reported with Cancel allowed before the query starts, so the step can be
          // cancelled while the layer query is in flight.
          s ! StepRunningMessage(stepExecutionInfo, AllowedAction.ValueSet(AllowedAction.Cancel))
          // Try catches exceptions thrown while the query is being set up, such as missing spatial
          // data, and turns them into a failed future so the recover below handles them too.
          Try(queryForAssignment(stepExecutionInfo, args)).tryToFuture.map{assignee =>
            logger.debug(s"Found assignee for job: $assignee")
            // The assignment output must come first: getAssignmentDetails reads the value of the
            // head output as the assignee.
            val stepOutput = Some(
              StepOutputs(
                Some(List(
                  DefaultStepOutput(Some(assignee), Some("assignment")),
                  DefaultStepOutput(Some(args.assignmentMethod.toString),Some("assignmentMethod"))
                ))
              )
            )

            val pathAssignmentOverride = getAssignmentDetails(args, stepOutput, stepExecutionInfo)
            StepFinishedMessage(stepExecutionInfo, stepOutputs = stepOutput, pathAssignmentOverride = pathAssignmentOverride)
          }.recover{
            case aae: AdvancedAssignmentException =>
              val msg = "Unable to query feature layer for assignment"
              logger.warn(msg, aae)
              logWriter.logWarn(msg, aae, stepExecutionInfo.asLogDetails)(RequestContext.ctxToCtxUnknownSchema(stepExecutionInfo.asContext))

              StepErrorMessage(stepExecutionInfo, aae.message)
            case jle: JobLocationException =>
              val msg = "Unable to get the job location"
              logger.warn(msg, jle)
              logWriter.logWarn(msg, jle, stepExecutionInfo.asLogDetails)(RequestContext.ctxToCtxUnknownSchema(stepExecutionInfo.asContext))
              StepErrorMessage(stepExecutionInfo, messageCode = "AdvancedAssignmentJobDoesNotHaveLocation")
            case ex: Throwable =>
              val msg = "Unable to query feature layer for assignment"
              logger.warn(msg, ex)
              logWriter.logWarn(msg, ex, stepExecutionInfo.asLogDetails)(RequestContext.ctxToCtxUnknownSchema(stepExecutionInfo.asContext))
              StepErrorMessage(stepExecutionInfo, messageCode = "StepFailed")
          }.pipeTo(s)(self)
        // UserDefined assignment cannot finish on its own, so the step asks for input and waits
        // for a StepInfoReceivedMessage.
        case _ =>
          s ! StepInfoRequiredMessage(stepExecutionInfo, getInfoRequiredMessage(stepExecutionInfo, jsonArgs, stepHelp))
      }

    case GetInfoRequiredMessage(stepExecutionInfo, jsonArgs, stepHelp) =>
      sender() ! StepInfoRequiredMessage(stepExecutionInfo, getInfoRequiredMessage(stepExecutionInfo, jsonArgs, stepHelp))

    // The arguments are parsed again from the message, since the actor keeps no state between
    // asking for information and receiving it.
    case StepInfoReceivedMessage(stepExecutionInfo, resp, jsonArgs) =>
      val args = parseStepArgs(stepExecutionInfo, jsonArgs)
      logger.trace(s"Got response from step ${stepExecutionInfo.stepId} on job ${stepExecutionInfo.jobId}")
      // Nothing is allowed while the response is processed, unlike the Cancel offered during the
      // spatial query.
      sender() ! StepRunningMessage(stepExecutionInfo, AllowedAction.ValueSet())
      resp match {
        // The username chosen by the user becomes the assignment output, in the same position the
        // spatial path uses.
        case AdvancedAssignmentResponse(_, _, username, commentOptional) =>
          val comment = getComment(commentOptional, args.canComment, args.commentRequired, stepExecutionInfo)

          // The id of the saved comment, if any, is carried on the step outputs as commentId.
          val newCommentId = saveComment(comment, stepExecutionInfo)

          val stepOutput = Some(
            StepOutputs(
              Some(List(
                DefaultStepOutput(Some(username), Some("assignment")),
                DefaultStepOutput(Some(args.assignmentMethod.toString),Some("assignmentMethod"))
              )),
              commentId = newCommentId
            )
          )
          logger.debug(s"AdvancedAssignmentResponse StepOutputs $stepOutput")

          val assignmentDetails = getAssignmentDetails(args, stepOutput, stepExecutionInfo)
          sender() ! StepFinishedMessage(stepExecutionInfo, stepOutputs = stepOutput, pathAssignmentOverride = assignmentDetails)
        // Any other response type is reported as "InvalidResponse" to the sender before the
        // exception is thrown.
        case _ =>
          logger.trace(s"Received $resp instead")
          sender() ! StepErrorMessage(stepExecutionInfo, "InvalidResponse")
          throw new Exception
      }
  }

  /**
   * Parses the args Json.
   *
   * @param stepExecutionInfo The StepExecutionInfo.
   * @param jsonArgs The Json args to parse.
   * @return An object implementing AbstractAdvancedAssignmentArgs
   */
  private def parseStepArgs(stepExecutionInfo: StepExecutionInfo, jsonArgs: Option[JsObject]): AbstractAdvancedAssignmentArgs = {
    // The stepExecutionInfo flag alone decides which argument shape is read, and with it which
    // table definition reaches getFeatureServiceProperties.
    if (stepExecutionInfo.usesCentralizedDataReferences) {
      parseArgs[AdvancedAssignmentArgs](jsonArgs)
    } else {
      parseArgs[AdvancedAssignmentArgsDecentralized](jsonArgs)
    }
  }

  /**
   * Gets the assignment details.
   *
   * @param args Step args.
   * @param stepOutput The step outputs.
   * @return An optional Assignment Override, describing the new assignment details.
   */
  private def getAssignmentDetails(args: AbstractAdvancedAssignmentArgs, stepOutput: Option[StepOutputs], stepExecutionInfo: StepExecutionInfo): Option[AssignmentDetails] = {
    // An override is produced only when automaticallySwitchAssignment is true; a missing value
    // counts as false and gives None.
    if (args.automaticallySwitchAssignment.getOrElse(false)) {
      val forceGroupAssignment = args.forceGroupAssignment.getOrElse(false)

      val maybeOutputs = stepOutput.flatMap(_.outputs)
    // Takes the value of the first output. For example, outputs [("user1", "assignment"),
    // ("Spatial", "assignmentMethod")] give Some("user1"); no outputs give None.
    val assignedTo = maybeOutputs.flatMap(_.headOption.flatMap(_.value))

      //If args.spatialData is defined, we can use the assigned type for the spatial layer as the assigned type.
      val assignedType = if(args.spatialData.exists(_.assignedType == AssignedType.Group)) AssignedType.Group else AssignedType.User

      Some(new AssignmentDetails(stepExecutionInfo.stepId, assignedTo, assignedType, forceGroupAssignment))
    } else {
      None
    }
  }

  /**
   * Carries the prompt, group options and comment rules to the client, offering Cancel just as the
   * spatial path does.
   */
  private def getInfoRequiredMessage(stepExecutionInfo: StepExecutionInfo, jsonArgs: Option[JsObject], stepHelp: StepHelp): AdvancedAssignmentStepInfoRequiredNotificationMessage = {
    val args: AbstractAdvancedAssignmentArgs = parseStepArgs(stepExecutionInfo, jsonArgs)
    AdvancedAssignmentStepInfoRequiredNotificationMessage(stepExecutionInfo.jobId,
      stepExecutionInfo.stepId,
      "StepRunning",
      AllowedAction.ValueSet(AllowedAction.Cancel),
      stepHelp.helpText, stepHelp.helpLink, stepHelp.encodeHelpLink,
      args.assignmentMethod, args.userDefinedAssignmentOptions, args.userPrompt, args.canComment, args.commentRequired)
  }

  /**
   * Query a spatially defined layer to get the assignment for the job.
   *
   * @param stepExecutionInfo The StepExecutionInfo.
   *
   * @param args The arguments.
   * @return A Future of the link id attribute value of the one hit feature to assign the job to. If the query
   *         returns no or multiple results, a failed future will be returned.
   */
  private def queryForAssignment(stepExecutionInfo: StepExecutionInfo, args: AbstractAdvancedAssignmentArgs): Future[String] = {
    // Implicit context used by the job location lookup and the layer query below.
    implicit val ctx = stepExecutionInfo.asContext

    // Both checks throw synchronously, before any Future exists; the Try in stepReceive turns that
    // into the "MissingSpatialFeatureLayer" error.
    val spatialData = args.spatialData.getOrElse(throw new AdvancedAssignmentException("MissingSpatialFeatureLayer"))
    val existingData = spatialData.existingData.getOrElse(throw new AdvancedAssignmentException("MissingSpatialFeatureLayer"))

      //Query the layer with the centroid of the job location.
      jobsDB.getJobLocation(stepExecutionInfo.jobId).map{loc =>
        // The stored location may be any geometry, so it is reduced to its centroid and the layer
        // is queried with a single point.
        val mapGeom: MapGeometry = geomUtils.readJsonGeometry(loc.geometry)
        val centroid = geomUtils.getCentroid(mapGeom)
        val serializedPoint = geomUtils.writeJsonGeometry(centroid)

        // Asking for at most two records is enough to tell one hit from several. For example, five
        // overlapping features return two and end as MultipleResultsFound.
        val queryOptions: QueryOptions = QueryOptions(Seq(existingData.linkId), resultRecordCount = Some(2))

        val featureServiceProperties = getFeatureServiceProperties(existingData, stepExecutionInfo)

        // Base parameters are merged with the options' parameters, and on a shared key the options
        // win because the right side of ++ overrides. The input spatial reference is the job
        // geometry's own id, and each value is wrapped in a Seq to fit the query-string map.
        val queryParameters: Map[String, Seq[String]] = (Map("f" -> "json",
          WorkflowConstants.FeatureLayerProperties.Geometry -> serializedPoint,
          "inSR" -> mapGeom.getSpatialReference.getID.toString,
          WorkflowConstants.FeatureLayerProperties.GeometryType -> "esriGeometryPoint",
          "where" -> "") ++ queryOptions.asParamMap).map(pair => pair._1 -> Seq(pair._2))

        (featureServiceProperties, queryParameters)
      }.flatMap {
        case (featureServiceProperties, queryParameters) =>
          featureServiceUtils.queryLayer(featureServiceProperties, queryParameters).map { json =>
            logger.debug(s"Received json response: $json")
            // A response without a features array fails the future through handleJsError instead
            // of being treated as zero hits.
            val features: JsArray = (json \ WorkflowConstants.FeatureLayerProperties.Features).validate[JsArray].handleJsError

            // Exactly one hit is the only success. If that feature lacks the link id attribute or
            // it is not a string, the response does not fit and the step fails.
            if (features.value.length == 1) {
              (features.value.head \ WorkflowConstants.FeatureLayerProperties.Attributes \ existingData.linkId).validate[String]
                .getOrElse(throw new AdvancedAssignmentException("InvalidResponse"))
            } else if (features.value.isEmpty) {
              // Thrown inside map, so it fails the returned future and reaches the recover in
              // stepReceive with this code.
              throw new AdvancedAssignmentException("NoResultsFound")
            } else {
              throw new AdvancedAssignmentException("MultipleResultsFound")
            }
          }
      }
  }

  /**
   * Gets the feature service properties for the given existing data layer definition. If the properties are centralized,
   * we need to find the centralized data reference first.
   * @param existingData The existing data.
   * @param stepExecutionInfo A StepExecutionInfo.
   * @return The feature service properties.
   */
  private def getFeatureServiceProperties(existingData: AbstractFeatureLayerTableDefinition, stepExecutionInfo: StepExecutionInfo): FeatureServiceProperties = {
    // Decentralized definitions already name the portal item; centralized ones must first resolve
    // their data reference.
    existingData match {
      case d:FeatureLayerTableDefinitionDecentralized =>
        FeatureServiceProperties(d.itemId, d.itemType, d.layerId, Some(d.portalType), d.portalUrl, "", Some(true))
      case d:FeatureLayerTableDefinition =>
        // Resolves the reference id into a feature service reference whose portal item supplies
        // the item id, portal type and portal URL.
        val cdr = findCentralizedDataReference[FeatureServiceDataReference](d.centralizedDataReferenceId, stepExecutionInfo)
        // No item type is available from the reference, so None is passed, and the Int layer id is
        // converted to the String the properties take.
        FeatureServiceProperties(cdr.portalItem.itemId, None, d.layerId.toString, cdr.portalItem.portalType, cdr.portalItem.portalUrl, "", Some(true))
    }
  }
}
