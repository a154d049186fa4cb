package esri.workflow.assignment

import esri.workflow.WithApp
import esri.workflow.WorkflowConstants.{Tables, schemaBaseName}
import esri.workflow.actors.{AdvancedAssignmentResponse, AdvancedAssignmentStepInfoRequiredNotificationMessage, StepResponseMessage}
import esri.workflow.models.portal.{OrgInfo, PortalAdminClient, User}
import esri.workflow.models.rest.AssignedType
import esri.workflow.models.rest.diagram.{CentralizedDataReferencePortalItemInfo, FeatureServiceDataReference}
import esri.workflow.models.steps._
import esri.workflow.steps.Probe
import org.apache.pekko.actor.ActorRef
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.inject.BindingKey
import play.api.libs.json.{JsObject, JsString, Json}
import standin.FeatureServiceArea

case class OtherResponse(answer: String) extends StepResponseMessage

class AdvancedAssignmentStepTest extends WithApp {
  private val itemId = "assignItem"
  private lazy val token = host.portal.addUser("ava", "pw-ava", Nil)

  /** Jobs at (5,5) in ann's district, (15,5) where bob's and cat's overlap, (50,50) in none, and one without a location. */
  private lazy val area = host.areas.collectFirst { case a: FeatureServiceArea => a }.get
  private lazy val districts: String = {
    area.createSchemaService(itemId)
    Seq("inAnn" -> (5, 5), "inTwo" -> (15, 5), "inNone" -> (50, 50)).foreach { case (job, (x, y)) =>
      area.add(s"${schemaBaseName}_$itemId", "job_locations_points", Json.obj("attributes" -> Json.obj("job_id" -> job),
        "geometry" -> Json.obj("x" -> x, "y" -> y)))
    }
    val districtsItem = await(inject[PortalAdminClient].createSchema("ava", "districts", "districts", Nil)(token)).get
    area.createService("districts", Nil, Seq("districts" -> "esriGeometryPolygon"))
    Seq("ann" -> (0, 10), "bob" -> (10, 20), "cat" -> (12, 20)).foreach { case (name, (x0, x1)) =>
      area.add("districts", "districts", Json.obj("attributes" -> Json.obj("assignee" -> name),
        "geometry" -> Json.obj("rings" -> Json.arr(Json.arr(Json.arr(x0, 0), Json.arr(x1, 0), Json.arr(x1, 10), Json.arr(x0, 10), Json.arr(x0, 0))))))
    }
    districtsItem
  }

  private lazy val step = app.injector.instanceOf(BindingKey(classOf[ActorRef]).qualifiedWith("AdvancedAssignment"))

  private def sei(jobId: String, cdrs: Seq[FeatureServiceDataReference] = Nil) =
    StepExecutionInfo(jobId, "assign", OrgInfo(token, User("ava"), host.portal.orgId), cdrs.nonEmpty, itemId, host.portal.orgId,
      centralizedDataReferences = cdrs)

  private def spatial(existingData: JsObject, assignedType: String = "User") = Json.obj("assignmentMethod" -> "Spatial",
    "automaticallySwitchAssignment" -> true, "spatialData" -> Json.obj("assignedType" -> assignedType, "existingData" -> existingData))

  private def layer = Json.obj("itemId" -> districts, "layerId" -> "0", "portalType" -> "Current", "linkId" -> "assignee",
    "tableAlias" -> "Districts", "tableName" -> "districts", "serviceUrl" -> "")

  private def outputs(finished: StepFinishedMessage) =
    finished.stepOutputs.flatMap(_.outputs).toSeq.flatten.map(o => o.name.get -> o.value.get)

  @Test def spatialAssignmentNamesTheAssigneeOfTheOneHit(): Unit = {
    val probe = new Probe(app.actorSystem)
    step.tell(StepExecuteMessage(sei("inAnn"), Some(spatial(layer))), probe.ref)
    assertEquals(AllowedAction.ValueSet(AllowedAction.Cancel), probe.expect[StepRunningMessage].allowedActions)
    val finished = probe.expect[StepFinishedMessage]
    assertEquals(Seq("assignment" -> "ann", "assignmentMethod" -> "Spatial"), outputs(finished))
    assertEquals(Some(AssignmentDetails("assign", Some("ann"), AssignedType.User, forceGroupAssignment = false)), finished.pathAssignmentOverride)
  }

  @Test def spatialFailuresAreSentAsTheirCodes(): Unit = {
    val cdr = FeatureServiceDataReference("cdr1", "Districts", isValidated = true, None, CentralizedDataReferencePortalItemInfo(districts, None, None))
    val centralized = spatial(Json.obj("centralizedDataReferenceId" -> "cdr1", "layerId" -> 0, "linkId" -> "assignee"), "Group")
    Seq(
      sei("inTwo", Seq(cdr)) -> centralized -> "MultipleResultsFound",
      sei("inNone") -> spatial(layer) -> "NoResultsFound",
      sei("nowhere") -> spatial(layer) -> "AdvancedAssignmentJobDoesNotHaveLocation",
      sei("inAnn") -> Json.obj("assignmentMethod" -> "Spatial") -> "MissingSpatialFeatureLayer"
    ).foreach { case ((info, args), code) =>
      val probe = new Probe(app.actorSystem)
      step.tell(StepExecuteMessage(info, Some(args)), probe.ref)
      probe.expect[StepRunningMessage]
      assertEquals(StepErrorMessage(info, code), probe.expect[StepErrorMessage])
    }
  }

  private val userDefined = Json.obj("assignmentMethod" -> "UserDefined", "userDefinedAssignmentOptions" -> Json.obj("groupId" -> "g1"),
    "userPrompt" -> "Who?", "commentRequired" -> true, "automaticallySwitchAssignment" -> true, "forceGroupAssignment" -> true)

  @Test def userDefinedAssignmentAsksTheUserAndKeepsTheRequiredComment(): Unit = {
    val probe = new Probe(app.actorSystem)
    val info = sei("inAnn")
    step.tell(StepExecuteMessage(info, Some(userDefined), StepHelp(Some("help"))), probe.ref)
    val asked = probe.expect[StepInfoNeededMessage].message.asInstanceOf[AdvancedAssignmentStepInfoRequiredNotificationMessage]
    assertEquals(("StepRunning", "The step is running.", AllowedAction.ValueSet(AllowedAction.Cancel), Some("g1"), Some("Who?"), Some("help")),
      (asked.msgCode, asked.msg, asked.allowedActions, asked.userDefinedAssignmentOptions.flatMap(_.groupId), asked.userPrompt, asked.helpText))

    step.tell(StepInfoReceivedMessage(info, AdvancedAssignmentResponse("inAnn", "assign", "dan", Some(" Done by Dan ")), Some(userDefined)), probe.ref)
    assertTrue(probe.expect[StepRunningMessage].allowedActions.isEmpty)
    val finished = probe.expect[StepFinishedMessage]
    assertEquals(Seq("assignment" -> "dan", "assignmentMethod" -> "UserDefined"), outputs(finished))
    assertEquals(Some(AssignmentDetails("assign", Some("dan"), AssignedType.User, forceGroupAssignment = true)), finished.pathAssignmentOverride)
    val commentId = JsString(finished.stepOutputs.flatMap(_.commentId).get)
    def stored = area.rows(s"${schemaBaseName}_$itemId", Tables.jobComments).map(r => (r \ "attributes").as[JsObject])
      .find(_.values.exists(_ == commentId)).map(a => (a \ "comment").as[String])
    val end = System.currentTimeMillis() + 5000
    while (stored.isEmpty && System.currentTimeMillis() < end) Thread.sleep(20)
    assertEquals(Some("Done by Dan"), stored)
  }

  @Test def anotherResponseIsRefused(): Unit = {
    val probe = new Probe(app.actorSystem)
    val info = sei("inAnn")
    step.tell(StepInfoReceivedMessage(info, OtherResponse("dan"), Some(userDefined)), probe.ref)
    probe.expect[StepRunningMessage]
    assertEquals(StepErrorMessage(info, "InvalidResponse"), probe.expect[StepErrorMessage])
  }
}
