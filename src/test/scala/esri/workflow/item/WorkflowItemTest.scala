/*
 * Builds a workflow item end to end against the host's portal and server admin. It checks the
 * item's data, its related items, the schema, views and locations services, the group's role, the
 * schema version and the creation status. Other tests cover enabling trust-key access on existing
 * services and the order of checks for a restricted online org. They also cover how a failed step
 * is reported once the admin is made read-only, and how the status checker turns stale runs into
 * Failed.
 */
package esri.workflow.item

import esri.workflow.WithApp
import esri.workflow.WorkflowConstants._
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.da.{ConfigDB, ServerAdminHelper}
import esri.workflow.exceptions.ErrorName.{FailedToCreateSchema, ItemCreationOnlineOrgRestrictedState}
import esri.workflow.exceptions.PortalException
import esri.workflow.models.ItemCreationStatus._
import esri.workflow.models.portal.{OrgInfo, User}
import esri.workflow.models.{ItemCreationInfo, ItemCreationStatus, WorkflowItemCreator, WorkflowItemStatusChecker}
import esri.workflow.utils.arcgisClient.ArcGISClient
import esri.workflow.utils.{WorkflowBuildInfo, ZonedDateTimeFactory}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.cache.AsyncCacheApi
import play.api.libs.json._

class WorkflowItemTest extends WithApp {
  private lazy val admin = host.admin
  private lazy val checker = inject[WorkflowItemStatusChecker]

  /**
   * Builds an item titled "Roads" in the host's org for the token's user and returns the future
   * item id. The build runs synchronously unless async is set.
   */
  private def build(token: String, async: Boolean = false) = inject[WorkflowItemCreator].buildWorkflowItem("Roads", async,
    host.portal.orgId, OrgInfo(token, User("any"), host.portal.orgId), inject[WorkflowBuildInfo])
  private def names(service: String) = features.tables(service).map(_.name)
  private def definition(service: String) = admin.definition(service).get

  @Test def buildsAWorkflowItemWithItsServicesAndViews(): Unit = {
    val token = portalUser("ann")
    val itemId = await(build(token))
    val ctx = RequestContext(token, itemId, host.portal.orgId)
    val portal = inject[ArcGISClient]
    val text = await(portal.portal(s"content/items/$itemId/data", Seq("token" -> token))).as[JsObject]
    // The item's data holds exactly these five keys.
    assertEquals(Set("schemaItemId", "viewSchemaItemId", "locationsViewItemId", "groupId", "cleanupTaskId"), text.keys)
    assertEquals(3, (await(portal.portal(s"content/items/$itemId/relatedItems", Seq("token" -> token))) \ "total").as[Int])

    val (schema, views, locations) = (s"${schemaBaseName}_$itemId", s"${viewSchemaBaseName}_$itemId", s"${locationsViewBaseName}_$itemId")
    assertTrue(Set(Tables.jobs, Tables.roles, Tables.schemaVersion).subsetOf(names(schema).toSet))
    // The views service holds exactly the two job search views, in this order.
    assertEquals(Seq(Views.jobSearch, Views.jobSearchExt), names(views))
    // The locations service's layers must match the names of Layers.layerNameMap in its iteration
    // order.
    assertEquals(Layers.layerNameMap.values.toSeq, names(locations))
    // Enterprise: OBAC on the schema, trust-key access to both, native SQL over the schema's jobs table in the views
    assertEquals(JsTrue, (definition(schema) \ "editorTrackingInfo" \ "enableOwnershipAccessControl").get)
    Seq(schema, views).foreach(s => assertEquals(JsString("true"), (definition(s) \ "frameworkProperties" \ "allowAccessViaTrustKey").get))
    // The first view's layer definition reads the schema's jobs table through native SQL. Its
    // source layer id must equal that table's id in the schema service.
    val search = (definition(views) \ "tables" \ 0 \ "adminLayerInfo" \ "viewLayerDefinition").as[JsObject]
    assertTrue((search \ "nativeSql").as[String].contains(s"FROM ${schema}_jobs j"))
    assertEquals(features.tables(schema).find(_.name == Tables.jobs).get.id, (search \ "table" \ "sourceLayerId").as[Int])
    assertEquals(Some("esriGeometryPoint"), features.tables(locations).head.geometryType)

    val configDB = inject[ConfigDB]
    // The group recorded in the item data is given the Workflow Administrator role.
    assertEquals(Seq("Workflow Administrator"), await(configDB.getGroup((text \ "groupId").as[String])(ctx)).roles)
    assertEquals(latestSchemaString, await(configDB.getSchemaVersion(ctx)))
    // A synchronous build has finished by the time its id returns, so the status is Succeeded with
    // no error.
    assertEquals(Some((Succeeded, None)), await(checker.getItemCreationStatus(itemId)))
  }

  @Test def enablesAccessViaTrustKeyOnBothServices(): Unit = {
    val token = portalUser("bob")
    // Both services are published for bob with only Query capability. Enabling trust-key access
    // must set the flag and leave the capabilities at "Query".
    Seq(schemaBaseName, viewSchemaBaseName).foreach(base => admin.publish("bob", s"${base}_tk", Json.obj("capabilities" -> "Query")))
    val helper = inject[ServerAdminHelper]
    assertTrue(await(helper.enableAccessViaTrustKey(RequestContext(token, "tk", host.portal.orgId))))
    Seq(schemaBaseName, viewSchemaBaseName).map(base => definition(s"${base}_tk")).foreach { d =>
      assertEquals((JsString("true"), JsString("Query")), ((d \ "frameworkProperties" \ "allowAccessViaTrustKey").get, (d \ "capabilities").get))
    }
    // the server refuses another user's edit: false, not a failure
    assertFalse(await(helper.enableAccessViaTrustKey(RequestContext(portalUser("eve"), "tk", host.portal.orgId))))
  }

  @Test def aRestrictedOnlineOrgIsReportedBeforeTheMissingPrivileges(): Unit = {
    // The user lacks the first creator privilege and the org is restricted. The expected error
    // names the restricted state. The finally block restores "active" on the shared host for the
    // tests that follow.
    val token = portalUser("cat", creatorPrivileges.tail)
    host.portal.subscriptionState = "restricted"
    try {
      val e = assertThrows(classOf[PortalException], () => await(build(token)))
      assertEquals(Some(ItemCreationOnlineOrgRestrictedState), e.name)
    } finally host.portal.subscriptionState = "active"
  }

  @Test def aFailedStepIsReportedWithItsErrorName(): Unit = {
    val token = portalUser("dan")
    // A read-only server admin makes the schema step fail. The flag is reset in finally.
    admin.readOnly = true
    try {
      val itemId = await(build(token, async = true))
      // Polls every 50 ms, up to 200 times (about 10 seconds), until the status is anything but
      // Executing. None also stops the polling, and flatten collapses the result to an Option of
      // status and error.
      val status = Iterator.continually { Thread.sleep(50); await(checker.getItemCreationStatus(itemId)) }
        .take(200).find(!_.exists(_._1 == Executing)).flatten
      assertEquals(Some(Failed), status.map(_._1))
      assertEquals(Some(FailedToCreateSchema), status.flatMap(_._2).flatMap(_.name))
    } finally admin.readOnly = false
  }

  @Test def aBuildStillRunningAfterTenMinutesIsReportedFailed(): Unit = {
    val now = inject[ZonedDateTimeFactory].now()
    def status(minutesAgo: Long, s: ItemCreationStatus) = {
      // Ids such as "Executing10" keep each planted cache entry apart.
      val itemId = s"$s$minutesAgo"
      await(inject[AsyncCacheApi].set(ItemCreationInfo.buildCacheKey(itemId), ItemCreationInfo(s, now.minusMinutes(minutesAgo))))
      await(checker.getItemCreationStatus(itemId)).map(_._1)
    }
    // Ten minutes is still within the limit. Eleven minutes turns Executing into Failed, and
    // Upgrading is treated the same way.
    assertEquals(Some(Executing), status(10, Executing))
    assertEquals(Some(Failed), status(11, Executing))
    assertEquals(Some(Failed), status(11, Upgrading))
    // A Succeeded status is reported as is, even 59 minutes after its start.
    assertEquals(Some(Succeeded), status(59, Succeeded))
    assertEquals(None, await(checker.getItemCreationStatus("unknown")))
  }
}
