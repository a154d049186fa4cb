/*
 * Checks configuration export on a workflow item whose schema is seeded lazily by `ctx`. The seed
 * holds two versions of one diagram, a job template, a role with two role groups, and settings
 * that include an encrypted value and map themes. An export starts asynchronously and returns an
 * id. Completion arrives as a notification, and files are then fetched by id and type. The first
 * test reads the zip's entries and the separate mapping file, and checks that a file is withheld
 * while the status is InProgress. The second covers the failure path.
 */
package esri.workflow.export

import esri.workflow.WithApp
import esri.workflow.WorkflowConstants.{Tables, latestSchemaString, schemaBaseName}
import esri.workflow.actors.NotificationActor.SendNotification
import esri.workflow.actors._
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.models.importExport.Exporter
import esri.workflow.models.portal.{OrgInfo, PortalAdminClient, User}
import esri.workflow.models.rest.{ExportFileType, ExportSettings, GroupMapping, ImportExportMapping}
import esri.workflow.utils.security.EncryptionUtil
import org.apache.pekko.stream.Materializer
import org.apache.pekko.stream.scaladsl.Sink
import org.apache.pekko.util.ByteString
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.cache.AsyncCacheApi
import play.api.libs.json._

import java.io.ByteArrayInputStream
import java.nio.file.Files
import java.util.zip.ZipInputStream
import scala.concurrent.duration._

class ExporterTest extends WithApp {
  /**
   * Points wmx.outputFolder at a fresh temporary directory for this test class.
   */
  override def settings: Map[String, Any] = Map("wmx.outputFolder" -> Files.createTempDirectory("exports").toString)

  private lazy val token = host.issueToken("admin")
  /**
   * The item title "Permits" later comes back as the mapping's workflowItemName.
   */
  private lazy val itemId = await(inject[PortalAdminClient].createWorkflowItem("admin", "Permits", None, Nil)(token))
  /**
   * Seeding runs on first use. The export helper passes ctx, so the schema exists before the first
   * export starts.
   */
  private lazy val ctx = {
    features.createSchemaService(itemId)
    def add(table: String, attributes: (String, Json.JsValueWrapper)*): Unit =
      features.add(s"${schemaBaseName}_$itemId", table, Json.obj("attributes" -> Json.obj(attributes: _*)))
    // The step's single path is assigned to group g1, which is why the mapping lists Seq("g1") as
    // the diagram's source group ids.
    val step = Json.obj("id" -> "s1", "name" -> "Start", "action" -> Json.obj("actionType" -> "WebRequest"),
      "paths" -> Json.arr(Json.obj("nextStep" -> "s2", "assignedType" -> "Group", "assignedTo" -> "g1")))
    val details = Json.obj("initialStepId" -> "s1", "initialStepName" -> "Start", "steps" -> Json.arr(step),
      "centralizedDataReferences" -> Json.arr(), "annotations" -> Json.arr(), "displayGrid" -> false, "useCentralizedDataReferences" -> true)
    add(Tables.schemaVersion, "version" -> latestSchemaString)
    // Two versions of diagram d1 are added. The export keeps only the later one, "Review v2".
    for (v <- 1 to 2) add(Tables.diagrams, "diagram_id" -> "d1", "diagram_name" -> s"Review v$v", "diagram_version" -> v,
      "diagram_details" -> details.toString)
    add(Tables.jobTemplates, "job_template_id" -> "t1", "job_template_name" -> "Review", "diagram_id" -> "d1")
    // Privileges are stored as JSON text, and roles.json carries them as a real JSON array.
    add(Tables.roles, "role_id" -> "r1", "role_name" -> "Editor", "privileges" -> """["CreateJob"]""")
    add(Tables.roleGroups, "group_id" -> "g1", "role_name" -> "Editor")
    // g1 and g2 share the role, and the mapping lists both groups with empty target ids.
    add(Tables.roleGroups, "group_id" -> "g2", "role_name" -> "Editor")
    add(Tables.settings, "prop_name" -> "region", "value" -> "north", "encrypted" -> false)
    // The value is stored encrypted. With no passphrase in the export settings, settings.json
    // omits it and the mapping's apiKey has no source value.
    add(Tables.settings, "prop_name" -> "apiKey", "value" -> inject[EncryptionUtil].encrypt("secret"), "encrypted" -> true)
    add(Tables.settings, "prop_name" -> "smtpServer", "value" -> "mail.local", "encrypted" -> false)
    // the light theme's mapping is folded in before the dark one, which has no value
    add(Tables.settings, "prop_name" -> "esriWebMapLight", "value" -> """{"itemId":"m1"}""", "encrypted" -> false)
    add(Tables.settings, "prop_name" -> "esriWebMapDark", "encrypted" -> false)
    RequestContext(token, itemId, "org1")
  }
  private lazy val exporter = inject[Exporter]
  private lazy val orgInfo = OrgInfo(token, User("admin"), "org1")

  private def export(exportSettings: ExportSettings): (String, SendNotification) = {
    // The probe subscribes before the export starts, so a notification sent quickly cannot be
    // missed.
    val probe = notifications()
    val exportId = exporter.exportConfigurationAsync(exportSettings, orgInfo, ctx)
    (exportId, probe.expect[SendNotification])
  }

  private def file(exportId: String, fileType: ExportFileType): Option[Array[Byte]] =
    // None means no file is handed out. Otherwise the byte stream is folded into one ByteString
    // and returned as an array.
    await(exporter.getExportFile(exportId, fileType, orgInfo)(ctx)).map(s =>
      await(s.runWith(Sink.fold(ByteString.empty)(_ ++ _))(inject[Materializer])).toArray)

  @Test def anExportWritesTheZipAndTheMappingThenNotifies(): Unit = {
    // No templates, diagrams or flag are given, so the whole configuration is exported.
    val (exportId, sent) = export(ExportSettings(None, None, None))
    assertEquals(SendNotification(itemId, Notification(MessageType.ExportCompleted,
      ExportCompletedNotificationMessage(exportId, itemId))), sent)

    val zip = new ZipInputStream(new ByteArrayInputStream(file(exportId, ExportFileType.wmc).get))
    // Reads entries in zip order until getNextEntry returns null, parsing each entry's bytes as
    // JSON.
    val entries = Iterator.continually(zip.getNextEntry).takeWhile(_ != null).map(e => e.getName -> Json.parse(zip.readAllBytes())).toSeq
    // Expected entry names in order. The three extended-property tables use their table names, and
    // mapping.json comes last.
    assertEquals(Seq("info", "diagrams", "roles", "roleGroups", "lookups", "settings", "searches", "shareRelationships", "templates",
      "jobTemplates", "jobTemplateAutomatedCreation", Tables.jobExtPropertyTableDefinitions, Tables.jobExtPropertyDefinitions,
      Tables.jobTemplatesToExtPropertyTableDefXref, "mapping").map(_ + ".json"), entries.map(_._1))
    val entry = entries.toMap
    assertEquals(Json.obj("schemaVersion" -> latestSchemaString), entry("info.json"))
    assertEquals(Seq("Review v2"), (entry("diagrams.json") \\ "diagramName").map(_.as[String]).toSeq)
    assertEquals(Json.arr(Json.obj("roleName" -> "Editor", "privileges" -> Json.arr("CreateJob"))), entry("roles.json"))
    // an encrypted value leaves without its value when no passphrase protects it
    assertEquals(Seq(Some("north"), None, Some("mail.local"), Some("""{"itemId":"m1"}"""), None), entry("settings.json").as[Seq[JsObject]].map(s => (s \ "value").asOpt[String]))

    // The mapping offered as a separate JSON file must equal the mapping.json entry inside the
    // zip.
    val mapping = Json.parse(file(exportId, ExportFileType.json).get).as[ImportExportMapping]
    assertEquals(entry("mapping.json").as[ImportExportMapping], mapping)
    assertEquals((Some("Permits"), Some(Seq(Some(Seq("g1")))), Some(Seq(GroupMapping("g1", ""), GroupMapping("g2", "")))),
      (mapping.workflowItemName, mapping.diagrams.map(_.map(_.sourceGroupIds)), mapping.groups))
    // region and apiKey are user-defined settings, but smtpServer is not one: it moves into
    // smtpSettings as the source server.
    assertEquals((Seq("region" -> Some("north"), "apiKey" -> None), Some("mail.local")),
      (mapping.userDefinedSettings.get.map(s => s.settingName -> s.sourceSettingValue), mapping.smtpSettings.flatMap(_.sourceServer)))
    assertEquals(Some(Some("m1")), mapping.mapSettings.map(_.lightTheme.flatMap(_.sourcePortalItemId)))

    // the file is handed out only while the export's status says it succeeded
    await(inject[AsyncCacheApi].set(s"EXPORTER_$exportId", Exporter.ExportStatus.InProgress, 1.minute))
    // Overwriting the cached status with InProgress makes getExportFile return None for a file
    // that already exists.
    assertEquals(None, file(exportId, ExportFileType.wmc))
  }

  @Test def aFailedExportSendsExportFailedWithItsMessage(): Unit = {
    // "missing" names no job template, so the export fails. The notification carries the error
    // name and its message text.
    val (exportId, sent) = export(ExportSettings(Some(Seq("t1", "missing")), Some(Seq("d1")), Some(false)))
    assertEquals(SendNotification(itemId, Notification(MessageType.ExportFailed, ExportFailedNotificationMessage(
      exportId, itemId, "ExportFailedJobTemplatesNotFound",
      "The configuration could not be exported: some of the job templates were not found."))), sent)
    // A failed export leaves no file to fetch.
    assertEquals(None, file(exportId, ExportFileType.wmc))
  }
}
