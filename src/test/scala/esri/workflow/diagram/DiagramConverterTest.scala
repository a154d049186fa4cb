/*
 * Runs DiagramConverter.buildUpgradedDiagramWithCdrs on a decentralized diagram whose data sources
 * are portal item URLs. It checks the centralized diagram that comes back, with
 * FeatureServiceDataReference entries, and the lists of modified and failed steps and data
 * sources. Portal items are created through PortalAdminClient together with matching feature
 * services on the test host, so the converter's lookups can find them. A diagram that is already
 * centralized must come back unchanged, with every list empty.
 */
package esri.workflow.diagram

import esri.workflow.WithApp
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.models.da.diagram.{AbstractDiagramDetails, DataStoreWorkflowDiagram, DiagramConverter, DiagramDetails, DiagramDetailsDecentralized}
import esri.workflow.models.portal.PortalAdminClient
import esri.workflow.models.rest.diagram.FeatureServiceDataReferenceCapabilities.SupportsBranchVersioning
import esri.workflow.models.rest.diagram._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.{JsObject, Json}

class DiagramConverterTest extends WithApp {
  private lazy val token = portalUser("dora")
  /**
   * Creates the schema service for diagramItem on first use; the org is the test portal's.
   */
  private implicit lazy val ctx: RequestContext = {
    features.createSchemaService("diagramItem")
    RequestContext(token, "diagramItem", host.portal.orgId)
  }

  /** A portal item of a hosted feature service with one polygon layer; returns the item id. */
  private def service(name: String, properties: JsObject): String = {
    // The .get expects createSchema to return the new item id.
    val id = await(inject[PortalAdminClient].createSchema("dora", name, name, Nil)(token)).get
    features.createService(name, Nil, Seq(name -> "esriGeometryPolygon"), properties)
    id
  }

  private def step(id: String, actionType: String, args: JsObject) = Step(id, id, StepAction(actionType, Some(args)), Nil)

  private def diagram(details: AbstractDiagramDetails) = DataStoreWorkflowDiagram("d1", "Diagram", 1, details)

  @Test def upgradesTheDataSourcesAndTheStepsThatNameThem(): Unit = {
    val parcels = service("parcels", Json.obj("hasVersionedData" -> true))
    val roads = service("roads", Json.obj())
    val districts = service("districts", Json.obj())
    // No portal item is created for this id; its reference is still built, but it is not
    // validated.
    val ghost = "f" * 32
    // The two Parcels URLs point at the same item in different forms and become one reference, yet
    // both are counted as modified. Broken has no id and fails.
    val sources = Set(
      DataSourceDecentralized("Parcels", s"${host.portalUrl}/home/item.html?id=$parcels", "FeatureService"),
      DataSourceDecentralized("Parcels", s"${host.portalUrl}/sharing/rest/content/items/$parcels", "FeatureService"),
      DataSourceDecentralized("Roads", s"${host.portalUrl}/home/item.html?id=$roads", "FeatureService"),
      DataSourceDecentralized("Ghost", s"${host.portalUrl}/home/item.html?id=$ghost", "FeatureService"),
      DataSourceDecentralized("Broken", s"${host.portalUrl}/home/item.html", "FeatureService"))
    val layer = Json.obj("itemId" -> districts, "layerId" -> "0", "portalType" -> "Current", "linkId" -> "assignee",
      "tableAlias" -> "Districts", "tableName" -> "districts", "serviceUrl" -> "")
    // Steps naming parcels, roads or ghost, one spatial assignment on the districts layer, and one
    // WebRequest with no data source; the assertions below list which of them change and which
    // fail.
    val steps = Seq(
      step("claim", "ClaimVersion", Json.obj("selectedSources" -> Seq(parcels))),
      step("assign", "AdvancedAssignment", Json.obj("assignmentMethod" -> "Spatial",
        "spatialData" -> Json.obj("assignedType" -> "User", "existingData" -> layer))),
      step("reconcile", "ReconcileAndPost", Json.obj("selectedSources" -> Seq(parcels))),
      step("claimRoads", "ClaimVersion", Json.obj("selectedSources" -> Seq(roads))),
      step("set", "SetVersion", Json.obj("dataSource" -> ghost, "workflowAdministered" -> false)),
      step("web", "WebRequest", Json.obj("requestType" -> "GET")))
    val original = diagram(DiagramDetailsDecentralized("claim", "Claim", steps, sources, Nil, displayGrid = true))

    val response = await(inject[DiagramConverter].buildUpgradedDiagramWithCdrs(original))

    val details = response.transformedDiagram.diagramDetails.asInstanceOf[DiagramDetails]
    val refs = details.centralizedDataReferences.collect { case r: FeatureServiceDataReference => r.alias -> r }.toMap
    assertEquals(Set("Parcels", "Roads", "Ghost", "Districts"), refs.keySet)
    // Four references in all, so the two Parcels sources didn't produce two references.
    assertEquals(4, details.centralizedDataReferences.size)
    // Only the service created with hasVersionedData reports SupportsBranchVersioning.
    assertEquals((true, Some(Seq(SupportsBranchVersioning))), (refs("Parcels").isValidated, refs("Parcels").capabilities))
    assertEquals((true, false, true), (refs("Roads").isValidated, refs("Ghost").isValidated, refs("Districts").isValidated))
    // Sorted, because the result's order isn't what is under test.
    assertEquals(Seq("assign", "claim", "set"), response.modifiedStepIds.sorted)
    assertEquals(Seq("claimRoads", "reconcile"), response.failedStepIds.sorted)
    assertEquals(Seq("Ghost", "Parcels", "Parcels", "Roads"), response.modifiedDataSourceNames.sorted)
    assertEquals(Seq("Broken"), response.failedDataSourceNames)

    val converted = details.steps.map(s => s.id -> s.action.args.get).toMap
    // The converted steps keep their original order.
    assertEquals(steps.map(_.id), details.steps.map(_.id))
    assertEquals(Json.obj("selectedSources" -> Seq(refs("Parcels").id)), converted("claim"))
    // The layer definition is replaced by the reference id, the layer id becomes the number 0, and
    // linkId is kept.
    assertEquals(Json.obj("centralizedDataReferenceId" -> refs("Districts").id, "layerId" -> 0, "linkId" -> "assignee"), (converted("assign") \ "spatialData" \ "existingData").get)
    assertEquals(Some(refs("Ghost").id), (converted("set") \ "dataSource").asOpt[String])
    // Failed steps and steps that name no source keep their original arguments.
    Seq("reconcile", "claimRoads", "web").foreach(id => assertEquals(steps.find(_.id == id).get.action.args.get, converted(id)))
  }

  @Test def aCentralizedDiagramComesBackAsItIs(): Unit = {
    val upgraded = diagram(DiagramDetails("s", "S", Seq(step("claim", "ClaimVersion", Json.obj("selectedSources" -> Seq("x")))), Nil, Nil, displayGrid = false))
    // A DiagramDetails input comes back equal, with all four lists empty.
    assertEquals(UpgradedDiagramResponse(upgraded, Nil, Nil, Nil, Nil), await(inject[DiagramConverter].buildUpgradedDiagramWithCdrs(upgraded)))
  }
}
