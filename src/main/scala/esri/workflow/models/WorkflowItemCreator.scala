/*
 * Creates a workflow item in the portal, then builds everything behind it: the schema, the view
 * schema, the database views, the admin group, the cleanup task, the seed data and a public
 * locations view. Progress is kept in the cache under a key made from the item ID, and each entry
 * expires after one hour. buildWorkflowItem checks the org and the user's privileges, creates the
 * item, writes Executing, and starts buildWorkflowItemAsyncProcess. The process writes Succeeded
 * at its end, while buildWorkflowItem's recovery writes Failed with error details. After each new
 * resource is created, the item's text is rewritten to carry every ID known so far.
 */
package esri.workflow.models

import enumeratum.{Enum, EnumEntry, PlayJsonEnum}
import esri.workflow.WorkflowConstants.{CreateServiceItem, Layers, _}
import esri.workflow.da._
import esri.workflow.da.featureLayer.{LayerType, RequestContext}
import esri.workflow.exceptions.ErrorName._
import esri.workflow.exceptions._
import esri.workflow.models.da.DataLoader
import esri.workflow.models.portal.RelationshipType.Workflow2LocationsView
import esri.workflow.models.portal._
import esri.workflow.models.rest.ErrorInfo
import esri.workflow.utils.security.EncryptionUtil
import esri.workflow.utils.{WorkflowBuildInfo, ZonedDateTimeFactory}
import org.apache.pekko.Done
import play.api.Logger
import play.api.cache.AsyncCacheApi

import java.time.ZonedDateTime
import javax.inject.Inject
import scala.concurrent.duration._
import scala.concurrent.{ExecutionContext, Future}

/**
 * The states stored in a cached ItemCreationInfo. PlayJsonEnum reads and writes them as JSON by
 * their entry names.
 */
sealed trait ItemCreationStatus extends EnumEntry

object ItemCreationStatus
    extends Enum[ItemCreationStatus]
    with PlayJsonEnum[ItemCreationStatus] {
  /**
   * findValues gathers the case objects declared inside this object, in declaration order.
   */
  val values: IndexedSeq[ItemCreationStatus] = findValues

  case object Executing extends ItemCreationStatus
  case object Succeeded extends ItemCreationStatus
  case object Failed extends ItemCreationStatus
  case object Upgrading extends ItemCreationStatus
}

object ItemCreationInfo {
  /**
   * Both the writer and any reader of an item's status must build the key here. For example, item
   * ID "abc" gives WORKFLOW_ITEM_CREATION_INFO_abc.
   */
  def buildCacheKey(itemId: String): String = s"WORKFLOW_ITEM_CREATION_INFO_$itemId"
}
/**
 * A cached progress record. The timestamp is when this status was written, and error is filled
 * only by the Failed writes.
 */
final case class ItemCreationInfo(itemCreationStatus: ItemCreationStatus,
                                  timestamp: ZonedDateTime,
                                  error: Option[ErrorInfo] = None)

class WorkflowItemCreator @Inject()(
    portalAdminClient: PortalAdminClient,
    portalClient: PortalClient,
    configDB: ConfigDB,
    userStore: UserStore,
    adminDB: AdminDB,
    buildInfo: WorkflowBuildInfo,
    dataLoader: DataLoader,
    cache: AsyncCacheApi,
    dateTimeFactory: ZonedDateTimeFactory,
    taskScheduler: TaskScheduler,
    serverAdminHelper: ServerAdminHelper,
    encryptionUtil: EncryptionUtil,
    implicit val ec: ExecutionContext) {
  private val schemaDescription = "The schema used for storing Workflow Manager information"
  private val logger = Logger(this.getClass)
  /**
   * The user's privileges are subtracted from this set, and whatever remains is listed in the
   * insufficient-privileges error.
   */
  private val requiredPrivileges: Set[String] = Set(
      "portal:publisher:publishFeatures",
      "portal:user:createGroup",
      "portal:user:createItem",
      "portal:user:shareGroupToOrg",
      "portal:user:shareToGroup",
      "portal:user:viewOrgGroups",
      "portal:user:viewOrgItems",
      "portal:user:viewOrgUsers"
  )
  /**
   * The group created for each item is this name followed by a space and the item name.
   */
  private val adminGroupName = "Workflow Manager Admin"
  private val adminGroupDescription = Some("The default group created for administrators of ArcGIS Workflow Manager")
  private val adminRoleName = "Workflow Administrator"

  /**
   * Returns the new item ID. With async true, it returns once the Executing status is written and
   * the process has started. Otherwise it also waits for the process and fails with its error. The
   * buildInfo parameter shadows the constructor field, and the parameter is the value passed on to
   * the process.
   */
  def buildWorkflowItem(itemName: String,
                        async: Boolean,
                        itemOrgId: String,
                        orgInfo: OrgInfo,
                        buildInfo: WorkflowBuildInfo): Future[String] = {
    logger.trace(s"Building workflow item $itemName. Is async operation: $async")
    implicit val token: String = orgInfo.token
    // Verify that the portal self org ID matches the org ID passed to this endpoint
    if (itemOrgId != orgInfo.userOrgId) {
      // This check sits outside the for-comprehension, so a mismatch throws from the call itself
      // instead of returning a failed Future.
      throw WorkflowAccessException.fromName(InvalidToken)
    }

    for {
      maybeUser <- userStore.getCurrentUser
      user = maybeUser.getOrElse(throw PortalException.fromName(UnableToRetrieveCurrentUserInfo))
      _ = logger.debug(s"Validating that ${user.username} has sufficient privileges to create item")
      // For example, a user holding every required privilege except portal:user:createGroup gets
      // unmetPrivileges = {portal:user:createGroup}.
      unmetPrivileges = requiredPrivileges.diff(user.privileges.toSet)
      // Subscription info is fetched only when privileges are missing, to learn whether the org is
      // in the restricted state.
      isRestricted <- if (unmetPrivileges.nonEmpty) {
        portalClient.getSubscriptionInfo.map( sInfo => {
          sInfo.state.equalsIgnoreCase("restricted")
        })
      }
      else
        Future.successful(false)
      // The restricted check runs before the privilege check. A restricted org therefore gets the
      // restricted-state error even though it also lacks privileges.
      _ = if (isRestricted) {
        throw PortalException.fromName(ItemCreationOnlineOrgRestrictedState)
      }
      _ = if (unmetPrivileges.nonEmpty) {
        throw PortalException.fromName(ItemCreationInsufficientPrivileges, Some(List(s"${unmetPrivileges.mkString(", ")}")))
      }
      // The item is created only after all checks pass, so a rejected user leaves nothing behind
      // in the portal.
      itemId <- portalAdminClient.createWorkflowItem(user.username, itemName, None, CreateServiceItem.tags)
      ctx = RequestContext(token, itemId, itemOrgId, latestSchema)
      // Executing is written before the process starts, so it never overwrites a status the process writes.
      _ <- {
        val cacheKey = ItemCreationInfo.buildCacheKey(itemId)
        // Cache failures are turned into Done so that a cache outage cannot stop item creation.
        cache.set(cacheKey, ItemCreationInfo(ItemCreationStatus.Executing, dateTimeFactory.now()), 1.hours)
          .recover { case _ => Done }
      }
      // The process starts as soon as this Future is built, and it runs whether or not the caller
      // waits for it.
      itemHandlingFuture = buildWorkflowItemAsyncProcess(itemId, itemName, user, buildInfo, ctx).recoverWith {
        case ex: WorkflowException =>
          logger.error(s"Received error while creating workflow item $itemName:", ex)
          val cacheKey = ItemCreationInfo.buildCacheKey(itemId)
          cache
            .set(cacheKey, ItemCreationInfo(ItemCreationStatus.Failed, dateTimeFactory.now(), Some(ErrorInfo(ex.getMessage, ex.name, ex.details))), 1.hour)
            .recover { case _ => Done }

          throw ex
        case ex: Throwable =>
          logger.error(s"Received error while creating workflow item $itemName:", ex)
          val cacheKey = ItemCreationInfo.buildCacheKey(itemId)
          cache.set(cacheKey, ItemCreationInfo(ItemCreationStatus.Failed, dateTimeFactory.now(), Some(ErrorInfo(ex.getMessage))), 1.hour)
            .recover { case _ => Done }

          throw ex
      }

      // In async mode the caller polls the cache entry for the outcome instead of waiting here.
      _ <- if (async) {
        Future.successful(Done)
      } else {
        itemHandlingFuture
      }
    } yield itemId
  }

  /**
   * Runs the setup steps strictly in sequence, and any failure stops all later steps. The implicit
   * context and token are picked up by the client and database calls below.
   */
  private def buildWorkflowItemAsyncProcess(itemId: String, itemName: String, user: User, buildInfo: WorkflowBuildInfo, ctx: RequestContext): Future[Done] = {
    implicit val requestContext: RequestContext = ctx
    implicit val token: String = ctx.token
    val cacheKey = ItemCreationInfo.buildCacheKey(itemId)

    // Links the workflow item to the schema and the view schema as Workflow2Service, and to the
    // locations view as Workflow2LocationsView.
    def createRelationships(schemaItemId: String, viewSchemaItemId: String, featureLayerViewItemId: String): Future[Done] = {
      logger.debug("Creating relationships between items")
      for {
        _ <- portalAdminClient.addRelationship(user.username, itemId, schemaItemId, portal.RelationshipType.Workflow2Service)
        _ <- portalAdminClient.addRelationship(user.username, itemId, viewSchemaItemId, portal.RelationshipType.Workflow2Service)
        _ <- portalAdminClient.addRelationship(user.username, itemId, featureLayerViewItemId, Workflow2LocationsView)
      } yield Done
    }

    for {
      // Cached configuration is dropped before the new schema exists, and again further down once
      // the schema and views are in place.
      _ <- configDB.clearCachedData
      // Each name is suffixed with the item ID, so every item gets its own services. For example,
      // item "abc" gives schemaBaseName followed by "_abc".
      schemaName = s"${schemaBaseName}_$itemId"
      viewSchemaName = s"${viewSchemaBaseName}_$itemId"
      locationsViewName = s"${locationsViewBaseName}_$itemId"
      _ = logger.debug(s"Creating workflow schema for item $schemaName")
      // If createSchema yields None, the process fails with FailedToCreateSchema.
      schemaItemId <- portalAdminClient.createSchema(user.username, schemaName,
        schemaDescription, CreateServiceItem.tags)
        .map(_.getOrElse(throw WorkflowDataStoreException.fromName(FailedToCreateSchema)))
      _ <- portalAdminClient.setWorkflowItemText(user.username, itemId, schemaItemId, None, None, None, None)

      // OBAC is enabled on the workflow schema only when buildInfo is not online.
      _ <- {
        if (buildInfo.isOnline)
          Future.successful(true)
        else
          adminDB.enableOBAC(LayerType.WorkflowSchema)
      }
      _ = logger.debug(s"Creating view schema $viewSchemaName")
      viewSchemaItemId <- portalAdminClient.createViewService(user.username,
        viewSchemaName, CreateServiceItem.initialExtent, CreateServiceItem.spatialReference, CreateServiceItem.tags)
      _ <- portalAdminClient.setWorkflowItemText(user.username, itemId, schemaItemId, Some(viewSchemaItemId), None, None, None)
      (viewNames, viewDependencies) = if (buildInfo.isOnline) {
        (baseViewsOnline, viewDependenciesOnline)
      } else {
        (baseViewsEnterprise, List())
      }
      createdViews <- adminDB.createViews(ctx, buildOAuth = !buildInfo.isOnline,
        viewNames = viewNames, viewDependencies = viewDependencies,
        geometryColumnsRegistered = buildInfo.isOnline)
      _ = if (!createdViews) {
        throw WorkflowDataStoreException.fromName(FailedToCreateSchemaViews)
      }

      // On Enterprise, an error from the trust-key call is logged and treated as false. Both a
      // thrown error and a false result therefore end in ItemCreationFailed.
      _ <- {
        if (!buildInfo.isOnline) {
          logger.debug(s"Enabling access to $schemaName via trust key")
          serverAdminHelper.enableAccessViaTrustKey(ctx)
            .recover { case e =>
              logger.error("Received error while enabling access via trust key:", e)
              false
            }
            .map { success =>
              if (!success) {
                logger.error("Failed to enable access via trust key")
                throw WorkflowException.fromName(ItemCreationFailed)
              }
            }
        } else
          Future.successful(Done)
      }
      _ <- configDB.clearCachedData
      _ = logger.debug(s"Creating workflow administrator portal group $adminGroupName")
      maybeGroupId <- userStore.createGroup(s"$adminGroupName $itemName",
        user.username, adminGroupDescription, CreateServiceItem.tags)
      // A None group ID aborts the process with a PortalException.
      groupId = maybeGroupId.getOrElse(throw PortalException("Unable to create group"))
      _ = logger.debug(s"Created or found group $groupId")
      _ = logger.debug("Creating cleanup scheduled task")
      // The returned task ID is stored in the item text two setWorkflowItemText calls further
      // down.
      taskId <- taskScheduler.scheduleCleanupTask(user.username, buildInfo.isOnline)
      _ <- portalAdminClient.setWorkflowItemText(user.username, itemId, schemaItemId, Some(viewSchemaItemId), None, Some(groupId), None)

      _ = logger.debug("Loading data to workflow schema")
      // loadData returning false is turned into FailedToLoadData.
      dataLoaded <- dataLoader.loadData
      _ = if (!dataLoaded) { throw WorkflowDataStoreException.fromName(FailedToLoadData) }
      group <- configDB.getGroup(groupId)
      // The role is added only when the group does not already hold it, so a group that already
      // has the role is left unchanged.
      _ <- {
        if (!group.roles.contains(adminRoleName)) {
          logger.debug(s"Adding group $adminGroupName ($groupId) to $adminRoleName role")
          configDB.updateGroup(groupId,
            rest.GroupRoleMembershipChanges(add = rest.GroupRoleMembership(List(adminRoleName))))
        }
        else {
          logger.trace("Group already exists in role")
          Future.successful(Done)
        }
      }

      _ <- portalAdminClient.setWorkflowItemText(user.username, itemId, schemaItemId, Some(viewSchemaItemId), None, Some(groupId), Some(taskId))
      _ = logger.debug(s"Creating hosted feature layer view $locationsViewName")
      featureLayerViewItemId <- portalAdminClient.createViewService(user.username,
        locationsViewName, CreateServiceItem.initialExtent, CreateServiceItem.spatialReference, CreateServiceItem.tags,
        Some("ArcgisWorkflowJobLocation"), publicView = true)
      _ <- portalAdminClient.setWorkflowItemText(user.username, itemId, schemaItemId, Some(viewSchemaItemId), Some(featureLayerViewItemId), Some(groupId), Some(taskId))

      // This adds the layers from Layers.layerNameMap to the locations view. A false result fails
      // with UnableToAddLocationLayersToView.
      locationsViewAdded <- adminDB.createLocationsViews(ctx, Layers.layerNameMap, geometryColumnsRegistered = buildInfo.isOnline)
      _ = if (!locationsViewAdded) {
        throw WorkflowDataStoreException.fromName(UnableToAddLocationLayersToView)
      }

      // The item and its three services are shared with the admin group in a single call.
      _ <- portalAdminClient.shareWorkflowItem(user.username, Seq(itemId, schemaItemId, viewSchemaItemId, featureLayerViewItemId), groupId)

      _ = logger.debug("Apply delete protection to items")
      // Delete protection is best effort, and a failure on any one of the four items is ignored.
      _ <- portalAdminClient.protectItem(user.username, itemId).recover { case _ => Done }
      _ <- portalAdminClient.protectItem(user.username, schemaItemId).recover { case _ => Done }
      _ <- portalAdminClient.protectItem(user.username, viewSchemaItemId).recover { case _ => Done }
      _ <- portalAdminClient.protectItem(user.username, featureLayerViewItemId).recover { case _ => Done }

      _ <- createRelationships(schemaItemId, viewSchemaItemId, featureLayerViewItemId)
      // The schema version is recorded only after every item and view exists.
      _ <- configDB.updateSchemaVersion(latestSchemaString)
      _ <- cache.set(cacheKey, ItemCreationInfo(ItemCreationStatus.Succeeded, dateTimeFactory.now()), 1.hours).recover { case _ => Done }
      // The OrgInfo entry is keyed by a hash of the token. Removing it makes the next lookup load
      // the org info again now that the item exists.
      orgInfoCacheKey = OrgInfo.buildCacheKey(encryptionUtil.getUnencryptedHash(ctx.token))
      _ <- cache.remove(orgInfoCacheKey)
      _ = logger.info(s"Finished created workflow item $itemName")
    } yield Done
  }
}
