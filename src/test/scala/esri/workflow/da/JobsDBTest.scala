/*
 * Tests Database's jobsDB and configDB against the jobsItem schema service on the test host.
 * addRow and attributes write and read the raw rows directly, so each test seeds its data and
 * inspects what was stored without going through the code under test. The implicit ctx names
 * jobsItem, so every db and factory call here reaches that same service.
 */
package esri.workflow.da

import esri.workflow.WithApp
import esri.workflow.WorkflowConstants.{Fields, Tables, schemaBaseName}
import esri.workflow.da.featureLayer.{FeatureLayerFactory, RequestContext, Where}
import esri.workflow.exceptions.{JobLocationException, ResourceNotFound, WorkflowDataStoreException}
import esri.workflow.models.da.{DataStoreActiveVersion, DataStoreJobAttachmentDescription, JobActionOutput}
import esri.workflow.models.rest.ActivityTypeName
import esri.workflow.models.steps.{DefaultStepOutput, StepOutputs}
import esri.workflow.models.rest.diagram.FeatureServiceDataReferenceCapabilities._
import esri.workflow.utils.JsonHelpers.toStringValue
import org.apache.pekko.stream.scaladsl.Source
import org.apache.pekko.util.ByteString
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json._


class JobsDBTest extends WithApp {
  private val itemId = "jobsItem"
  private val service = s"${schemaBaseName}_$itemId"
  /**
   * Creates the schema service on first access, then hands back the feature service area for
   * adding and reading rows.
   */
  private lazy val services = { features.createSchemaService(itemId); features }
  private lazy val db = inject[Database]
  /**
   * Implicit so that the db calls pick it up; the token comes from the test host.
   */
  private implicit lazy val ctx: RequestContext = RequestContext(host.issueToken("worker"), itemId, "org1")

  private def addRow(table: String, attributes: (String, Json.JsValueWrapper)*): Unit =
    services.add(service, table, Json.obj("attributes" -> Json.obj(attributes: _*)))

  private def attributes(table: String): Seq[JsObject] = services.rows(service, table).map(r => (r \ "attributes").as[JsObject])

  private val version = DataStoreActiveVersion("v1", "https://host/fs", None, "item1", "{A}", None, isCreatedByWorkflow = true, None, None, None, None)

  @Test def readsAJobWithItsActiveVersionsAndWritesThemBack(): Unit = {
    // The job id contains a quote to show it is matched literally; a null active_versions reads as
    // Nil.
    addRow(Tables.jobs, "job_id" -> "o'job", "job_name" -> "Job", "diagram" -> "d1", "diagram_version" -> 2, "active_versions" -> JsNull)
    assertEquals(Nil, await(db.jobsDB.getJob("o'job")).activeVersions)

    // Active versions are written as JSON text and read back as a Seq equal to the one written.
    await(db.jobsDB.updateJobProperties("o'job", Json.obj(Fields.activeVersions -> toStringValue(Json.toJson(Seq(version))))))
    val job = await(db.jobsDB.getJob("o'job"))
    assertEquals(("Job", "d1", 2, Seq(version)), (job.jobName, job.diagram, job.diagramVersion, job.activeVersions))
  }

  @Test def aMissingJobIsNotFoundForReadsAndUpdates(): Unit = {
    addRow(Tables.jobs, "job_id" -> "other", "job_name" -> "Other", "diagram" -> "d1", "diagram_version" -> 1)
    // An id shaped to widen a where clause finds no job, and updating a missing job fails as well;
    // the job named "Other" keeps its name.
    fails(classOf[ResourceNotFound])(db.jobsDB.getJob("' OR job_id <> '"))
    fails(classOf[ResourceNotFound])(db.jobsDB.updateJobProperties("missing", Json.obj("job_name" -> "x")))
    assertEquals(Seq("Other"), attributes(Tables.jobs).filter(r => (r \ "job_id").as[String] == "other").map(r => (r \ "job_name").as[String]))
  }

  @Test def diagramsAreReadByIdAndVersion(): Unit = {
    // Two versions of d1; both readers select by id and version, and version 3 doesn't exist.
    for (v <- 1 to 2) services.add(service, Tables.diagrams, diagramRow("d1", v, s"Diagram v$v"))
    assertEquals("Diagram v2", await(db.jobsDB.getJobDiagram("d1", 2)).diagramName)
    assertEquals(("Diagram v1", "s1"), {
      val d = await(db.configDB.getDiagram("d1", 1)); (d.diagramName, d.diagramDetails.initialStepId)
    })
    fails(classOf[ResourceNotFound])(db.configDB.getDiagram("d1", 3))
  }

  @Test def latestProgressKeepsTheLastRecordOfEachStep(): Unit = {
    // Job p1 has records s1 "first", s2 and s1 "last". The result keeps only the last record for
    // each step, so s1 "last" comes after s2, and the record for p2 is left out.
    Seq("s1" -> "first", "s2" -> "other", "s1" -> "last").foreach { case (step, details) =>
      addRow(Tables.jobProgress, "job_id" -> "p1", "step_id" -> step, "step_details" -> details)
    }
    addRow(Tables.jobProgress, "job_id" -> "p2", "step_id" -> "s1", "step_details" -> "another job")
    assertEquals(Seq("s2" -> Some("other"), "s1" -> Some("last")),
      await(db.jobsDB.getLatestJobProgress("p1")).records.map(r => r.stepId -> r.stepDetails))
  }

  @Test def theJobLocationCarriesTheLayersSpatialReference(): Unit = {
    // The stored ring has no spatial reference; the wkid 102100 in the answer comes from the
    // layer.
    val ring = Json.arr(Json.arr(0, 0), Json.arr(0, 4), Json.arr(4, 4), Json.arr(0, 0))
    services.add(service, "job_locations_polygons", Json.obj("attributes" -> Json.obj("job_id" -> "located"),
      "geometry" -> Json.obj("rings" -> Json.arr(ring))))
    val location = await(db.jobsDB.getJobLocation("located")).geometry
    assertEquals((Json.arr(ring), JsNumber(102100)), ((location \ "rings").get, (location \ "spatialReference" \ "wkid").get))
    // A job with no location row fails with JobLocationException.
    fails(classOf[JobLocationException])(db.jobsDB.getJobLocation("nowhere"))
  }

  @Test def attachmentsKeepTheirContentUntilDeleted(): Unit = {
    val description = DataStoreJobAttachmentDescription("a1", "att1", Some("blob1"), Some("report"), Some("out"), None, Some("worker"), None)
    // The content is sent as the two chunks "he" and "llo" with a length of 5, and is stored as
    // one attachment, "hello", under the given name and content type.
    await(db.jobsDB.addAttachment(description, Source(Seq(ByteString("he"), ByteString("llo"))), "report.txt", Some("text/plain"), 5))
    val row = attributes(Tables.jobAttachments).head
    assertEquals(Seq("a1", "att1", "blob1", "report"), Seq("job_id", "attachment_id", "blob_id", "alias").map(k => (row \ k).as[String]))
    val stored = services.attachments(service, Tables.jobAttachments, (row \ "objectid").as[Long]).head
    assertEquals(("report.txt", "text/plain", "hello"), (stored.name, stored.contentType, new String(stored.data)))

    // Deleting removes the row, and a second delete of the same attachment fails with
    // ResourceNotFound.
    await(db.jobsDB.deleteAttachment("a1", "att1"))
    assertEquals(Nil, attributes(Tables.jobAttachments))
    fails(classOf[ResourceNotFound])(db.jobsDB.deleteAttachment("a1", "att1"))
  }

  @Test def actionOutputsAreStoredAsJsonText(): Unit = {
    val outputs = StepOutputs(Some(Seq(DefaultStepOutput(Some("42"), Some("count")))))
    // The outputs are stored as JSON text that parses back to Json.toJson(outputs), and the
    // activity type is stored by its name.
    await(db.jobsDB.addJobActionOutputs(Seq(JobActionOutput("j9", ActivityTypeName.CreateJob, outputs))))
    val row = attributes(Tables.jobActionOutputs).head
    assertEquals(("j9", "CreateJob", Json.toJson(outputs)), ((row \ "job_id").as[String], (row \ "activity_type").as[String],
      Json.parse((row \ "outputs").as[String])))
  }

  @Test def featureServicesAnswerTheirTablesAndCapabilities(): Unit = {
    val factory = inject[FeatureLayerFactory]
    // Querying an unknown table fails with WorkflowDataStoreException.
    fails(classOf[WorkflowDataStoreException])(factory.getFeatureLayer[JsObject](ctx, "noSuchTable").queryObjectIds(Where("job_id" -> "x")))
    val url = services.createService("Versioned", Seq("t"), properties = Json.obj("hasVersionedData" -> true, "syncEnabled" -> true,
      "capabilities" -> "Query,Sync"))
    // A service with versioned data, sync enabled and the Sync capability gives these two
    // capabilities, in this order.
    assertEquals(Seq(SupportsBranchVersioning, SupportsCreateReplica), await(factory.getFeatureServiceCapabilities(url)))
  }
}
