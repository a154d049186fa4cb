/*
 * Drives the actor bound as AdvancedAssignment with StepExecuteMessage and
 * StepInfoReceivedMessage, and checks the replies a Probe collects: a StepRunningMessage first,
 * then a finished, info-needed or error message. The spatial tests depend on the districts
 * fixture, which puts job points and district polygons into the test host's feature services so
 * that each job id falls in zero, one or two districts, or has no location at all. The
 * user-defined tests read the prompt sent to the client, answer it, and then check the assignee,
 * the path override and the comment stored in the job comments table.
 */
package esri.workflow.assignment

import esri.workflow.WithApp
import esri.workflow.WorkflowConstants.{Tables, schemaBaseName}
import esri.workflow.actors.{AdvancedAssignmentResponse, AdvancedAssignmentStepInfoRequiredNotificationMessage, StepResponseMessage}
import esri.workflow.models.portal.{OrgInfo, PortalAdminClient, User}
import esri.workflow.models.rest.AssignedType
import esri.workflow.models.rest.diagram.{CentralizedDataReferencePortalItemInfo, FeatureServiceDataReference}
import esri.workflow.models.steps._
import esri.workflow.steps.Probe
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.{JsObject, JsString, Json}

/**
 * A response type the step doesn't handle, used to check that it is refused with InvalidResponse.
 */
case class OtherResponse(answer: String) extends StepResponseMessage

class AdvancedAssignmentStepTest extends WithApp {
  private val itemId = "assignItem"
  /**
   * Creates the portal user ava with the creator privileges on first use and keeps her token.
   */
  private lazy val token = portalUser("ava")

  /** Jobs at (5,5) in ann's district, (15,5) where bob's and cat's overlap, (50,50) in none, and one without a location. */
  private lazy val districts: String = {
    // Creates the schema service before adding points so that job_locations_points exists. Because
    // districts is lazy, this setup runs once per test class, the first time layer or the
    // centralized data reference reads it.
    features.createSchemaService(itemId)
    Seq("inAnn" -> (5, 5), "inTwo" -> (15, 5), "inNone" -> (50, 50)).foreach { case (job, (x, y)) =>
      features.add(s"${schemaBaseName}_$itemId", "job_locations_points", Json.obj("attributes" -> Json.obj("job_id" -> job),
        "geometry" -> Json.obj("x" -> x, "y" -> y)))
    }
    // The .get expects createSchema to return an item id; the layer definitions and the
    // centralized data reference both point at that id.
    val districtsItem = await(inject[PortalAdminClient].createSchema("ava", "districts", "districts", Nil)(token)).get
    features.createService("districts", Nil, Seq("districts" -> "esriGeometryPolygon"))
    // Each district is a square with a height of 10: ann spans x 0..10, bob 10..20 and cat 12..20.
    // So (15,5) is inside both bob's and cat's districts, (5,5) is only in ann's, and (50,50) is
    // in none.
    Seq("ann" -> (0, 10), "bob" -> (10, 20), "cat" -> (12, 20)).foreach { case (name, (x0, x1)) =>
      features.add("districts", "districts", Json.obj("attributes" -> Json.obj("assignee" -> name),
        "geometry" -> Json.obj("rings" -> Json.arr(Json.arr(Json.arr(x0, 0), Json.arr(x1, 0), Json.arr(x1, 10), Json.arr(x0, 10), Json.arr(x0, 0))))))
    }
    districtsItem
  }

  private lazy val step = actor("AdvancedAssignment")

  /**
   * Every step info is for step "assign" of itemId. A non-empty cdrs marks the info as
   * centralized.
   */
  private def sei(jobId: String, cdrs: Seq[FeatureServiceDataReference] = Nil) =
    stepInfo(OrgInfo(token, User("ava"), host.portal.orgId), itemId, jobId, "assign", cdrs)

  /**
   * Builds spatial assignment arguments; assignedType defaults to "User".
   */
  private def spatial(existingData: JsObject, assignedType: String = "User") = Json.obj("assignmentMethod" -> "Spatial",
    "automaticallySwitchAssignment" -> true, "spatialData" -> Json.obj("assignedType" -> assignedType, "existingData" -> existingData))

  /**
   * A layer given by portal item id and link field. Reading districts here triggers the fixture.
   */
  private def layer = Json.obj("itemId" -> districts, "layerId" -> "0", "portalType" -> "Current", "linkId" -> "assignee",
    "tableAlias" -> "Districts", "tableName" -> "districts", "serviceUrl" -> "")

  /**
   * Flattens the step outputs into name -> value pairs; the .get calls expect every output to
   * carry both a name and a value.
   */
  private def outputs(finished: StepFinishedMessage) =
    finished.stepOutputs.flatMap(_.outputs).toSeq.flatten.map(o => o.name.get -> o.value.get)

  @Test def spatialAssignmentNamesTheAssigneeOfTheOneHit(): Unit = {
    val probe = new Probe(app.actorSystem)
    step.tell(StepExecuteMessage(sei("inAnn"), Some(spatial(layer))), probe.ref)
    // While it runs, the step offers only Cancel.
    assertEquals(AllowedAction.ValueSet(AllowedAction.Cancel), probe.expect[StepRunningMessage].allowedActions)
    val finished = probe.expect[StepFinishedMessage]
    assertEquals(Seq("assignment" -> "ann", "assignmentMethod" -> "Spatial"), outputs(finished))
    // The override gives the step id, the assignee found and User as the type, with no forced
    // group assignment.
    assertEquals(Some(AssignmentDetails("assign", Some("ann"), AssignedType.User, forceGroupAssignment = false)), finished.pathAssignmentOverride)
  }

  @Test def spatialFailuresAreSentAsTheirCodes(): Unit = {
    // The same districts item, reached through centralized data reference cdr1 and the Group type.
    // It is paired with inTwo, the job that falls in two districts.
    val cdr = FeatureServiceDataReference("cdr1", "Districts", isValidated = true, None, CentralizedDataReferencePortalItemInfo(districts, None, None))
    val centralized = spatial(Json.obj("centralizedDataReferenceId" -> "cdr1", "layerId" -> 0, "linkId" -> "assignee"), "Group")
    // Each case maps a job and its arguments to the expected error code: the overlap gives
    // MultipleResultsFound, (50,50) gives NoResultsFound, "nowhere" has no location row, and
    // arguments without spatialData give MissingSpatialFeatureLayer.
    Seq(
      sei("inTwo", Seq(cdr)) -> centralized -> "MultipleResultsFound",
      sei("inNone") -> spatial(layer) -> "NoResultsFound",
      sei("nowhere") -> spatial(layer) -> "AdvancedAssignmentJobDoesNotHaveLocation",
      sei("inAnn") -> Json.obj("assignmentMethod" -> "Spatial") -> "MissingSpatialFeatureLayer"
    ).foreach { case ((info, args), code) =>
      // A new probe for each case keeps one case's replies from being read by the next.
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
    // The StepHelp text comes back as helpText in the prompt.
    step.tell(StepExecuteMessage(info, Some(userDefined), StepHelp(Some("help"))), probe.ref)
    val asked = probe.expect[StepInfoNeededMessage].message.asInstanceOf[AdvancedAssignmentStepInfoRequiredNotificationMessage]
    assertEquals(("StepRunning", "The step is running.", AllowedAction.ValueSet(AllowedAction.Cancel), Some("g1"), Some("Who?"), Some("help")),
      (asked.msgCode, asked.msg, asked.allowedActions, asked.userDefinedAssignmentOptions.flatMap(_.groupId), asked.userPrompt, asked.helpText))

    // The comment is sent with spaces around it and is expected to be stored trimmed.
    step.tell(StepInfoReceivedMessage(info, AdvancedAssignmentResponse("inAnn", "assign", "dan", Some(" Done by Dan ")), Some(userDefined)), probe.ref)
    // After the answer, the running message offers no actions.
    assertTrue(probe.expect[StepRunningMessage].allowedActions.isEmpty)
    val finished = probe.expect[StepFinishedMessage]
    assertEquals(Seq("assignment" -> "dan", "assignmentMethod" -> "UserDefined"), outputs(finished))
    // forceGroupAssignment comes from the userDefined arguments.
    assertEquals(Some(AssignmentDetails("assign", Some("dan"), AssignedType.User, forceGroupAssignment = true)), finished.pathAssignmentOverride)
    val commentId = JsString(finished.stepOutputs.flatMap(_.commentId).get)
    // Finds the comment row by any attribute equal to the comment id from the step outputs.
    def stored = features.rows(s"${schemaBaseName}_$itemId", Tables.jobComments).map(r => (r \ "attributes").as[JsObject])
      .find(_.values.exists(_ == commentId)).map(a => (a \ "comment").as[String])
    // Waits up to five seconds, because the row may not be there yet when StepFinishedMessage
    // arrives.
    eventually(stored.nonEmpty)
    assertEquals(Some("Done by Dan"), stored)
  }

  @Test def anotherResponseIsRefused(): Unit = {
    val probe = new Probe(app.actorSystem)
    val info = sei("inAnn")
    // No StepExecuteMessage is sent first; the step still replies with a running message and then
    // the error.
    step.tell(StepInfoReceivedMessage(info, OtherResponse("dan"), Some(userDefined)), probe.ref)
    probe.expect[StepRunningMessage]
    assertEquals(StepErrorMessage(info, "InvalidResponse"), probe.expect[StepErrorMessage])
  }
}
