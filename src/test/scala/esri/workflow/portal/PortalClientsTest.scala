/*
 * Exercises the portal-facing clients against the test host. It covers user and server tokens and
 * their caching, and the user and privilege checks that run before item creation. It also covers
 * group creation and the steps that assemble a workflow item: services, item text, sharing,
 * protection and relationships. The remaining tests cover the scheduled-task lifecycle, the
 * portal's task limit and the advanced-licence check. Each test works under its own portal user,
 * so groups, items and tasks from one test do not affect another.
 */
package esri.workflow.portal

import esri.workflow.WithApp
import esri.workflow.WorkflowConstants.CreateServiceItem
import esri.workflow.da.UserStore
import esri.workflow.da.featureLayer.{CredentialProvider, RequestContext, RequestContextUnknownSchema}
import esri.workflow.exceptions.ErrorName.{ItemCreationInsufficientPrivileges, UnableToRetrieveCurrentUserInfo}
import esri.workflow.exceptions.{PortalException, PortalTaskLimitException, TokenGenerationException}
import esri.workflow.models.portal._
import esri.workflow.models.rest.AutomationSchedule
import esri.workflow.models.{TaskScheduler, WorkflowItemCreator}
import esri.workflow.utils.arcgisClient.{ArcGISClient, DownloadHelper}
import esri.workflow.utils.{LicensingUtils, PortalTokenHelper, WorkflowBuildInfo}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.{JsTrue, Json}

import java.nio.file.Files
import scala.concurrent.duration._

class PortalClientsTest extends WithApp {
  /**
   * The configured key must come back unchanged from CredentialProvider.getPortalSecretKey.
   */
  override def settings: Map[String, Any] = Map("wmx.portalSecretKey" -> "configured-key")

  private def ctx(token: String) = RequestContext(token, "item0", host.portal.orgId)

  @Test def tokensForUsersAndServers(): Unit = {
    portalUser("ann")
    val helper = inject[PortalTokenHelper]
    // A password token valid for two days. The long-lived token made from it differs, yet the host
    // still maps it to "ann".
    val token = await(helper.generateTokenUsingPassword("ann", "pw-ann", 2.days))
    val longLived = await(helper.getLongLivedToken(token))
    assertNotEquals(token, longLived)
    assertEquals(Some("ann"), host.userOf(longLived))

    val provider = inject[CredentialProvider]
    assertEquals("configured-key", provider.getPortalSecretKey)
    // The hosting-server token function is passed partly applied with the org id. The result must
    // be exactly one header, whose value is "Bearer " followed by a server token issued for ann.
    val Seq((header, value)) = await(provider.getAuthHeaders(Some(token), helper.getHostingServerToken(host.portal.orgId, _)()))
    val serverToken = value.stripPrefix("Bearer ")
    assertEquals("X-Esri-Authorization", header)
    assertEquals(Some("ann"), host.userOf(serverToken))
    // server tokens are kept per server and portal token, unless the caller asks for a fresh one
    val layerUrl = s"${host.serverUrl}/rest/services/Hosted/s/FeatureServer/0"
    // With useCache the same server token returns for this layer URL and portal token. Without it,
    // a new token is issued.
    assertEquals(serverToken, await(helper.getFederatedServerToken(layerUrl, token, useCache = true)))
    assertNotEquals(serverToken, await(helper.getFederatedServerToken(layerUrl, token, useCache = false)))
  }

  @Test def refusedTokensFailAsTokenGeneration(): Unit = {
    portalUser("bob")
    val helper = inject[PortalTokenHelper]
    // A wrong password and an invalid token both surface as TokenGenerationException.
    fails(classOf[TokenGenerationException])(helper.generateTokenUsingPassword("bob", "wrong", 1.hour))
    fails(classOf[TokenGenerationException])(helper.getLongLivedToken("invalid-token"))
  }

  @Test def itemCreationChecksTheUserAndItsPrivileges(): Unit = {
    // Every creator privilege except createGroup is granted. The error names insufficient
    // privileges and lists exactly the missing one in its details.
    val token = portalUser("cat", creatorPrivileges.filterNot(_ == "portal:user:createGroup"))
    def build(t: String) = inject[WorkflowItemCreator].buildWorkflowItem("wf", async = false, host.portal.orgId,
      OrgInfo(t, User("cat"), host.portal.orgId), inject[WorkflowBuildInfo])
    val e = fails(classOf[PortalException])(build(token))
    assertEquals(Some(ItemCreationInsufficientPrivileges), e.name)
    assertEquals(Some(Seq("portal:user:createGroup")), e.details)
    // A token the portal rejects fails earlier, at reading the current user.
    assertEquals(Some(UnableToRetrieveCurrentUserInfo), fails(classOf[PortalException])(build("invalid-token")).name)
  }

  @Test def currentUserAndGroups(): Unit = {
    implicit val token: String = portalUser("dan")
    val store = inject[UserStore]
    assertEquals(Some(User("dan", creatorPrivileges)), await(store.getCurrentUser))
    val groupId = await(store.createGroup("Admins", "dan", Some("admins"), Seq("workflow")))
    assertTrue(groupId.isDefined)
    // A second group with the same title and owner returns the existing id instead of failing.
    assertEquals(groupId, await(store.createGroup("Admins", "dan", None, Nil)))
    // the title is another user's group: the portal refuses a second one
    assertEquals(None, await(store.createGroup("Admins", "eve", None, Nil)(portalUser("eve"))))
  }

  @Test def workflowItemServicesTextAndSharing(): Unit = {
    implicit val token: String = portalUser("fay")
    val admin = inject[PortalAdminClient]
    val content = inject[PortalContentClient]
    val itemId = await(admin.createWorkflowItem("fay", "Item", None, CreateServiceItem.tags))
    val schemaId = await(admin.createSchema("fay", s"schema_$itemId", "schema", CreateServiceItem.tags)).get
    val viewId = await(admin.createViewService("fay", s"view_$itemId", CreateServiceItem.initialExtent,
      CreateServiceItem.spatialReference, CreateServiceItem.tags, Some("Locations"), publicView = true))
    val groupId = await(inject[UserStore].createGroup("Group fay", "fay", None, Nil)).get
    // The absent arguments leave no keys in the item text, so the downloaded data holds exactly
    // the schema, view and group ids.
    await(admin.setWorkflowItemText("fay", itemId, schemaId, Some(viewId), None, Some(groupId), None))
    await(admin.shareWorkflowItem("fay", Seq(itemId, schemaId), groupId))
    await(admin.protectItem("fay", itemId))
    await(admin.addRelationship("fay", itemId, schemaId, RelationshipType.Workflow2Service))

    val schema = await(content.getItem(schemaId, token))
    assertEquals(Some(s"${host.serverUrl}/rest/services/Hosted/schema_$itemId/FeatureServer"), schema.privateUrl)
    // The target sits in a subfolder that does not exist yet. The test expects downloadFile to
    // create it and write the item's data there.
    val file = Files.createTempDirectory("download").resolve("sub/item.json")
    await(inject[DownloadHelper].downloadFile(s"${host.portalUrl}/sharing/rest/content/items/$itemId/data", file,
      Seq("X-Esri-Authorization" -> s"Bearer $token")))
    assertEquals(Json.obj("schemaItemId" -> schemaId, "viewSchemaItemId" -> viewId, "groupId" -> groupId),
      Json.parse(Files.readString(file)))

    val client = inject[ArcGISClient]
    assertEquals(JsTrue, (await(client.portal(s"content/items/$itemId", Seq("token" -> token))) \ "protected").get)
    // Filtering by Workflow2Service returns only the schema item added as a relationship.
    val related = await(client.portal(s"content/items/$itemId/relatedItems", Seq("token" -> token,
      "relationshipType" -> "Workflow2Service")))
    assertEquals(Seq(schemaId), (related \\ "id").map(_.as[String]).toSeq)
    // another user sees the public view but not the private item
    val other = portalUser("gus")
    assertEquals(s"view_$itemId", await(content.getItem(viewId, other)).title)
    fails(classOf[PortalException])(content.getItem(itemId, other))
  }

  @Test def refusedAdminCallsSurfaceAsCallersExpect(): Unit = {
    implicit val token: String = portalUser("hal")
    val admin = inject[PortalAdminClient]
    val itemId = await(admin.createWorkflowItem("hal", "Item", None, Nil))
    // A second schema with a taken name returns None instead of failing.
    assertTrue(await(admin.createSchema("hal", "taken", "d", Nil)).isDefined)
    assertEquals(None, await(admin.createSchema("hal", "taken", "d", Nil)))
    val foreignGroup = await(inject[UserStore].createGroup("Group ivy", "ivy", None, Nil)(portalUser("ivy"))).get
    // Sharing into another user's group is refused with PortalException.
    fails(classOf[PortalException])(admin.shareWorkflowItem("hal", Seq(itemId), foreignGroup))
  }

  @Test def scheduledTasks(): Unit = {
    val c = ctx(portalUser("jan"))
    val tasks = inject[TaskScheduler]
    // The schedule's time value lies one second in the past.
    val past = System.currentTimeMillis() - 1000
    val id = await(tasks.scheduleJobCreationTask("jan", "jt1", AutomationSchedule("30 8 * * ?", Some(past), None, Some(5)), c))
    // Reading the task back returns the schedule exactly as scheduled, enabled.
    assertEquals((true, AutomationSchedule("30 8 * * ?", Some(past), None, Some(5))), await(tasks.getAutomationScheduleTask("jan", id, c)))
    await(tasks.updateTaskState("jan", id, enabled = false, c))
    // Once the task is disabled, export reports it disabled and returns None where `past` was,
    // while Some(5) is kept.
    assertEquals((false, AutomationSchedule("30 8 * * ?", None, None, Some(5))), await(tasks.exportAutomationScheduleTask("jan", id, c)))
    await(tasks.deleteTask("jan", id, c))
    // After deleteTask the task can no longer be exported.
    fails(classOf[PortalException])(tasks.exportAutomationScheduleTask("jan", id, c))
  }

  @Test def taskLimitSurfacesAsPortalTaskLimitException(): Unit = {
    implicit val c: RequestContext = ctx(portalUser("kim"))
    val tasks = inject[TaskScheduler]
    val limit = host.tasks.taskLimit
    (1 until limit).foreach(i => await(tasks.importJobCreationSchedule("kim", s"jt$i", AutomationSchedule("0 0 * * *"), c)))
    await(tasks.scheduleCleanupTask("kim", isOnline = false))
    fails(classOf[PortalTaskLimitException])(tasks.scheduleJobCreationTask("kim", "jt", AutomationSchedule("0 0 * * *"), c))
  }

  @Test def advancedLicenceIsRefused(): Unit = {
    val licensing = inject[LicensingUtils]
    // Both a valid user and a rejected token yield false; an invalid token causes no failure.
    assertFalse(await(licensing.hasAdvancedLicense(RequestContextUnknownSchema(portalUser("lea"), "item0", host.portal.orgId))))
    assertFalse(await(licensing.hasAdvancedLicense(RequestContextUnknownSchema("invalid-token", "item0", host.portal.orgId))))
  }
}
