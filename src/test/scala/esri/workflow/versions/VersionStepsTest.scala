/*
 * Tests the version and replica steps against the host's version management service and a
 * "parcels" feature service registered as a portal item. Jobs are written directly into the item's
 * job table, with their active versions stored as JSON text. Each test starts a step actor with a
 * Probe, skips running messages with last, and reads either an error code or the named outputs. It
 * then inspects stored active versions, version names, open sessions and fingerprint hashes.
 */
package esri.workflow.versions

import esri.workflow.WithApp
import esri.workflow.WorkflowConstants.{Tables, schemaBaseName}
import esri.workflow.da.JobsDB
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.models.da.{DataStoreActiveVersion, VersionDetails}
import esri.workflow.models.portal.{OrgInfo, User}
import esri.workflow.models.steps._
import esri.workflow.steps.Probe
import esri.workflow.utils.DataSourceUtils
import esri.workflow.utils.arcgisClient.ArcGISClient
import esri.workflow.utils.security.EncryptionUtil
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json._

import java.nio.file.Files

/** The version and replica steps, as the module binds them, on service "parcels" (a portal item) of diagram d1. */
class VersionStepsTest extends WithApp {
  private val item = "versionsItem"
  private val schema = s"${schemaBaseName}_$item"
  private lazy val vms = host.versions
  /**
   * Portal token for alice, used both as the step token and in the request context.
   */
  private lazy val alice = portalUser("alice")
  private lazy val hash = inject[EncryptionUtil]

  /**
   * Creates the schema service, a "parcels" polygon service and a portal item for it, then two
   * diagrams: d0 with no data sources and d1 pointing at the item. Yields the item id and the
   * service URL.
   */
  private lazy val (dsItem, serviceUrl) = {
    features.createSchemaService(item)
    val url = features.createService("parcels", Nil, Seq("parcels" -> "esriGeometryPolygon"))
    val id = (await(inject[ArcGISClient].portal("content/users/alice/addItem",
      Seq("token" -> alice, "title" -> "Parcels", "type" -> "Feature Service", "url" -> url), post = true)) \ "id").as[String]
    Seq("d0" -> Json.arr(), "d1" -> Json.arr(Json.obj("name" -> "Parcels", "url" -> s"${host.portalUrl}/home/item.html?id=$id",
      "sourceType" -> "FeatureService"))).foreach { case (diagram, sources) =>
      features.add(schema, Tables.diagrams, diagramRow(diagram, dataSources = sources))
    }
    (id, url)
  }

  /**
   * Touching dsItem first ensures the service, item and diagrams exist before any job references
   * them.
   */
  private def job(id: String, name: String = "Job", diagram: String = "d1", versions: Seq[DataStoreActiveVersion] = Nil): String = {
    dsItem
    features.add(schema, Tables.jobs, Json.obj("attributes" -> Json.obj("job_id" -> id, "job_name" -> name, "diagram" -> diagram,
      "diagram_version" -> 1, "active_versions" -> Json.toJson(versions).toString)))
    id
  }

  /**
   * Reads the job back through JobsDB in alice's context, as the steps store it.
   */
  private def activeVersions(jobId: String) = await(inject[JobsDB].getJob(jobId)(RequestContext(alice, item, "org1"))).activeVersions

  /** A version of "parcels" in the version management service, as a job's active version. */
  private def version(name: String, access: String = "public") = DataStoreActiveVersion(name, serviceUrl, Some(serviceUrl), dsItem,
    vms.addVersion("parcels", name, access).stripPrefix("{").stripSuffix("}"), None, false, None, None, None, None)

  /**
   * Stores the encrypted hash of the version's fingerprint. Without it, ClaimVersion answers
   * VersionFingerprintDoesNotExist.
   */
  private def fingerprinted(v: DataStoreActiveVersion) = v.copy(fingerprint = Some(hash.getEncryptedHash(VersionDetails.getFingerprint(v))))

  /**
   * Open sessions the version management service holds on the version; the tests expect 0 once a
   * step is done.
   */
  private def sessions(v: DataStoreActiveVersion) = vms.version("parcels", v.versionId).sessions

  private def sei(jobId: String, token: String = alice, user: String = "alice") = stepInfo(OrgInfo(token, User(user), "org1"), item, jobId, "s1")

  /**
   * Returns the probe rather than the result, so a test can act on the service before reading the
   * end of the run.
   */
  private def start(stepType: String, info: StepExecutionInfo, args: JsObject): Probe = {
    val probe = new Probe(app.actorSystem)
    actor(stepType).tell(StepExecuteMessage(info, Some(args)), probe.ref)
    probe
  }

  /**
   * Skips any number of running messages and returns the first other reply; each expect waits at
   * most 20 seconds.
   */
  private def last(probe: Probe): Any = Iterator.continually(probe.expect[Any]).dropWhile(_.isInstanceOf[StepRunningMessage]).next()

  private def run(stepType: String, info: StepExecutionInfo, args: JsObject): Any = last(start(stepType, info, args))

  private def code(result: Any): String = result match {
    case StepErrorMessage(_, code) => code
    case other => fail(s"Expected an error, got $other")
  }

  /** The outputs of a successful step by name. */
  private def outputs(result: Any): Map[String, String] = result match {
    // Maps each output name to its value: a missing value becomes null, and an output without a
    // name makes .get throw.
    case StepFinishedMessage(_, StepReturnValue.STEP_SUCCESS, outputs, _) =>
      outputs.flatMap(_.outputs).getOrElse(Nil).map(o => o.name.get -> o.value.orNull).toMap
    case other => fail(s"Expected success, got $other")
  }

  /**
   * Default arguments are valid as they stand, so each error case changes only one of them.
   */
  private def replicaArgs(location: String) = Json.obj("replicaLocation" -> location, "proReplicaLocation" -> "C:\\pro",
    "geometryDefinitionType" -> "Arcade", "geometryArcadeExpression" -> """{"x":1,"y":2}""", "replicaOptions" -> 0, "isAsync" -> true)

  @Test def createReplicaDownloadsItIntoTheJobFolderAndRecordsItsVersion(): Unit = {
    val dir = Files.createTempDirectory("replicas")
    // A job location point lets the JobLocation geometry type find a location for job cr1.
    features.add(schema, "job_locations_points", Json.obj("attributes" -> Json.obj("job_id" -> job("cr1", "My:Job")),
      "geometry" -> Json.obj("x" -> 1, "y" -> 2)))
    val out = outputs(run("CreateReplica", sei("cr1"), replicaArgs(dir.toString) + ("geometryDefinitionType" -> JsString("JobLocation"))))
    assertEquals(Map("layers" -> "[0]", "dataSourceNames" -> "[\"Parcels\"]"), out)
    // The colon in "My:Job" becomes an underscore in both folder and file names, and the folder
    // name ends with the item id.
    val file = dir.resolve(s"My_Job_$item").resolve("My_Job.geodatabase")
    assertTrue(Files.exists(file))
    // Exactly one active version is recorded, named after the owner and the job name.
    val Seq(v) = activeVersions("cr1")
    assertEquals((Some("My:Job"), "alice.My:Job", Some(file.toString), Some(s"C:\\pro\\My_Job_$item\\My_Job.geodatabase"), dsItem),
      (v.replicaName, v.name, v.replicaLocation, v.proReplicaLocation, v.layerItemId))
    // the hash recorded from the created version holds for the stored one: its owner may claim it
    assertEquals(Map(), outputs(run("ClaimVersion", sei("cr1"), Json.obj())))
  }

  @Test def createReplicaErrorCodes(): Unit = {
    val dir = Files.createTempDirectory("replicas").toString
    val notAFolder = Files.createTempFile("replicas", ".txt").toString
    def error(jobId: String, args: (String, Json.JsValueWrapper)*) = code(run("CreateReplica", sei(jobId), replicaArgs(dir) ++ Json.obj(args: _*)))
    // Job "ce" is on d1 with no versions, so each case below fails only because of its changed
    // argument.
    job("ce")
    // d0 has no data sources.
    assertEquals("InvalidDataSources", error(job("ce0", diagram = "d0")))
    // An existing active version on the job blocks a new replica.
    assertEquals("CreateReplicaExistingReplicaOrVersion", error(job("ce1", versions = Seq(version("carol.ce1")))))
    assertEquals("CreateReplicaNoReplicaLocation", error("ce", "replicaLocation" -> " "))
    assertEquals("CreateReplicaInvalidPath", error("ce", "replicaLocation" -> "relative/replicas")) // no wmx.outputFolder
    assertEquals("CreateReplicaNoLocation", error("ce", "geometryArcadeExpression" -> " "))
    // A path to a file cannot be used as the replica folder.
    assertEquals("CreateReplicaUnableCreateReplicaLocation", error("ce", "replicaLocation" -> notAFolder))
    // Sublayer 7 does not exist on the service, so creation itself fails.
    assertEquals("CreateReplicaFailed", error("ce", "selectedSublayerIds" -> Seq(7)))
    // None of the failed runs left a version on job "ce".
    assertEquals(Nil, activeVersions("ce"))
  }

  @Test def createReplicaFailsWhenItsFileOrVersionIsGone(): Unit = {
    val args = replicaArgs(Files.createTempDirectory("replicas").toString)
    val Seq(noFile, noVersion) = Seq("Gone1", "Gone2").map { name =>
      val probe = start("CreateReplica", sei(job(name, name)), args)
      probe.expect[StepRunningMessage]
      (probe, (Json.parse(probe.expect[StepRunningMessage].details.get) \ 0 \ "statusUrl").as[String].split('/').last)
    }
    host.replicas.deleteResult(noFile._2)
    // The version created for Gone2 is removed from the service while that step still runs.
    vms.removeVersion("parcels", "alice.Gone2")
    assertEquals("CreateReplicaDownloadFailed", code(last(noFile._1)))
    assertEquals("CreateReplicaUnableToRetrieveVersion", code(last(noVersion._1)))
    assertEquals(Nil, activeVersions("Gone1") ++ activeVersions("Gone2"))
  }

  private val reconcile = Json.obj("selectedConflictDetectionMethod" -> "byObject")

  @Test def reconcileAndPostPostsTheJobVersionAndEndsItsSessions(): Unit = {
    val v = version("carol.edits")
    val out = outputs(run("ReconcileAndPost", sei(job("r1", versions = Seq(v))), reconcile + ("isAsync" -> JsTrue)))
    assertEquals(Map("hasConflicts" -> "[false]", "didPosts" -> "[true]", "versions" -> "[\"carol.edits\"]",
      "dataSourceNames" -> "[\"Parcels\"]"), out - "moments")
    assertEquals(0, sessions(v))
  }

  @Test def reconcileConflictsAndRefusalsEndTheEditSessions(): Unit = {
    val v = version("dan.edits")
    // Marking the version conflicting makes every reconcile report conflicts.
    vms.version("parcels", v.versionId).conflicting = true
    val info = sei(job("r2", versions = Seq(v)))
    // With postVersions false, conflicts come back as outputs rather than as an error.
    val out = outputs(run("ReconcileAndPost", info, reconcile + ("postVersions" -> JsFalse)))
    assertEquals(("[true]", "[false]"), (out("hasConflicts"), out("didPosts")))
    // each run finds the version unlocked: the sessions of the failed ones were ended as well
    assertEquals("ReconcileFailedConflictsExist", code(run("ReconcileAndPost", info, reconcile + ("abortOnConflict" -> JsTrue))))
    // With neither flag given, the conflicting version ends in ReconcileFailedDidNotPost.
    assertEquals("ReconcileFailedDidNotPost", code(run("ReconcileAndPost", info, reconcile)))
    assertEquals(0, sessions(v))
    // a version the user may read but not edit: the read session opened for it is ended again
    val locked = version("erin.locked", "protected")
    assertEquals("ReconcileFailedInvalidDatasources", code(run("ReconcileAndPost", sei(job("r3", versions = Seq(locked))), reconcile)))
    assertEquals(0, sessions(locked))
  }

  @Test def argumentsThatDoNotFitAreAnswered(): Unit = {
    val info = sei(job("r4"))
    assertEquals("InvalidArguments", code(run("ReconcileAndPost", info, Json.obj("selectedConflictDetectionMethod" -> "sideways"))))
    assertEquals("InvalidArguments", code(run("SetVersion", info, Json.obj("dataSource" -> dsItem))))
  }

  @Test def claimVersionMakesTheUserItsOwner(): Unit = {
    // dave is made a version administrator so that the rename is allowed.
    val dave = portalUser("dave")
    vms.administrators.put("dave", ())
    val v = fingerprinted(version("carol.claimed"))
    assertEquals(Map(), outputs(run("ClaimVersion", sei(job("c1", versions = Seq(v)), dave, "dave"), Json.obj())))
    val Seq(claimed) = activeVersions("c1")
    assertEquals(("dave.claimed", "dave.claimed"), (claimed.name, vms.version("parcels", v.versionId).name))
    assertTrue(hash.verifyHash(VersionDetails.getFingerprint(claimed), claimed.fingerprint.get))
  }

  @Test def claimVersionErrorCodes(): Unit = {
    val erin = portalUser("erin") // no version administrator
    def error(jobId: String, args: JsObject = Json.obj()) = code(run("ClaimVersion", sei(jobId, erin, "erin"), args))
    val v = version("carol.c2")
    // No fingerprint is stored for this version.
    assertEquals("VersionFingerprintDoesNotExist", error(job("c2", versions = Seq(v))))
    // The hash was taken for carol.c2 but the stored name is erin.c2, so verification fails.
    assertEquals("VersionFingerprintIsInvalid", error(job("c3", versions = Seq(fingerprinted(v).copy(name = "erin.c2")))))
    // Job c4 has no active versions at all.
    assertEquals("VersionCouldNotBeLocated", error(job("c4")))
    // "other" is not one of the diagram's sources.
    assertEquals("InvalidDataSources", error("c4", Json.obj("selectedSources" -> Seq(dsItem, "other"))))
    // The fingerprint is valid, but erin is not an administrator, so the rename fails and the name
    // stays carol.c2.
    assertEquals("ClaimVersionFailed", error(job("c5", versions = Seq(fingerprinted(v)))))
    assertEquals("carol.c2", vms.version("parcels", v.versionId).name)
  }

  @Test def setVersionFindsTheVersionByGuidOrNameAndReplacesTheJobsOne(): Unit = {
    val (v, info) = (version("carol.set"), sei(job("s1")))
    def set(args: (String, Json.JsValueWrapper)*) = outputs(run("SetVersion", info,
      Json.obj("dataSource" -> dsItem, "workflowAdministered" -> false) ++ Json.obj(args: _*)))
    // A lowercase GUID in braces still matches; the outputs give the version name and the service
    // URL.
    assertEquals(Map("version" -> "carol.set", "dataSource" -> serviceUrl), set("versionGuid" -> s"{${v.versionId.toLowerCase}}"))
    // Without workflow administration the version is stored unchanged, with no fingerprint.
    assertEquals(Seq(v), activeVersions("s1"))
    // Setting again with workflowAdministered replaces the job's version with one marked as
    // created by the workflow and fingerprinted.
    set("versionName" -> "carol.set", "workflowAdministered" -> true)
    val Seq(administered) = activeVersions("s1")
    assertTrue(administered.isCreatedByWorkflow && hash.verifyHash(VersionDetails.getFingerprint(administered), administered.fingerprint.get))
  }

  @Test def setVersionErrorCodes(): Unit = {
    val info = sei(job("s2"))
    def error(args: (String, Json.JsValueWrapper)*) = code(run("SetVersion", info, Json.obj("workflowAdministered" -> false) ++ Json.obj(args: _*)))
    assertEquals("SetVersionInvalidDatasource", error("versionName" -> "carol.set"))
    assertEquals("SetVersionInvalidVersionNameAndGuid", error("dataSource" -> dsItem, "versionName" -> " "))
    assertEquals("SetVersionNoMatchingDataSource", error("dataSource" -> "other", "versionName" -> "carol.set"))
    assertEquals("SetVersionNoMatchingVersion", error("dataSource" -> dsItem, "versionName" -> "nobody.none"))
  }

  @Test def versionNames(): Unit = {
    val utils = inject[DataSourceUtils]
    // Names of up to 62 characters with inner spaces are valid; empty or blank names, a leading
    // space, dots, colons, quotes and 63 characters are not.
    Seq("edits 1", "x" * 62).foreach(n => assertTrue(utils.isValidVersionName(n), n))
    Seq("", " x", " ", "a.b", "a:b", "it's", "say\"", "x" * 63).foreach(n => assertFalse(utils.isValidVersionName(n), n))
  }
}
