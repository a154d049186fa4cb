package esri.workflow

import play.api.libs.json.{JsObject, Json}

/**
 * Names and keys shared across the code base: configuration keys, table and field names, step types,
 * service names of a workflow item and the settings recognised as system settings.
 */
object WorkflowConstants {

  /** Keys read from application.conf. */
  object ConfigurationFileSettings {
    val allowUnsecureWebhooks = "wmx.allowUnsecureWebhooks"
  }

  object Security {
    /** Header carrying `Bearer <token>` for feature-service and async-status requests. */
    val xEsriAuthHeader = "X-Esri-Authorization"
  }

  /** Step type keys: the names of the step actors (the timer service routes a status check by them) and of the step converters. */
  object StepTypes {
    val WebRequest = "WebRequest"
    val CreateReplica = "CreateReplica"
    val ReconcileAndPost = "ReconcileAndPost"
    val ClaimVersion = "ClaimVersion"
    val SetVersion = "SetVersion"
    val AdvancedAssignment = "AdvancedAssignment"
  }

  /** Tables of the workflow item's schema service; the three ext-property ones also name export entries. */
  object Tables {
    val logs = "logs"
    val settings = "settings"
    val jobs = "jobs"
    val jobProgress = "jobProgress"
    val diagrams = "diagrams"
    val jobAttachments = "jobAttachments"
    val jobActionOutputs = "jobActionOutputs"
    val jobComments = "jobComments"
    val jobExtPropertyDefinitions = "jobExtPropertyDefinitions"
    val jobExtPropertyTableDefinitions = "jobExtPropertyTableDefinitions"
    val jobTemplatesToExtPropertyTableDefXref = "jobTemplatesToExtPropertyTableDefXref"
    val jobTemplates = "jobTemplates"
    val jobTemplateAutomations = "jobTemplateAutomations"
    val roles = "roles"
    val roleGroups = "roleGroups"
    val lookups = "lookups"
    val savedSearches = "savedSearches"
    val shareRelationships = "shareRelationships"
    val templates = "templates"
    /** One row: the item's schema version (`version`, as `latestSchemaString`). */
    val schemaVersion = "schemaVersion"
  }

  /** Job property names. */
  object Fields {
    val activeVersions = "activeVersions"
  }

  /** Keys of the feature-service REST JSON. */
  object FeatureLayerProperties {
    val Geometry = "geometry"
    val GeometryType = "geometryType"
    val Features = "features"
    val Attributes = "attributes"
    val AdminLayerInfo = "adminLayerInfo"
  }

  /** Setting property names that are system settings; any other setting is user-defined. */
  object SystemSettings {
    val esriWebMapLight = "esriWebMapLight"
    val esriWebMapDark = "esriWebMapDark"
    val smtpServer = "smtpServer"
    val smtpPort = "smtpPort"
    val smtpUsername = "smtpUsername"
    val allSystemSettings: Set[String] = Set(esriWebMapLight, esriWebMapDark, smtpServer, smtpPort, smtpUsername)
  }

  object WebRequestContentTypes {
    /** A stable identifier: matched as a pattern against a raw body's content type. */
    val JSON = "application/json"
  }

  object OutputValueKeys {
    /** Step output holding the id of the attachment a web request saved. */
    val attachmentKeyName = "attachmentId"
  }

  /** Characters not allowed in file names (for `String.replaceAll`). */
  val illegalFilenameCharRegex = """[\\/:*?"<>|\x00-\x1F]"""

  /** Service names of a workflow item are `<base name>_<itemId>`. */
  val schemaBaseName = "workflow_schema"
  val viewSchemaBaseName = "workflow_views"
  val locationsViewBaseName = "workflow_locations"

  /** Schema version a new workflow item is created with (same form as `SchemaUpgraderVersions`). */
  val latestSchema: Seq[Int] = Seq(25, 2, 0, 0)
  val latestSchemaString: String = latestSchema.mkString(".")

  /** Views of the view service, in creation order. */
  val baseViewsOnline: Seq[String] = Seq(Views.jobSearch, Views.jobSearchExt)
  val baseViewsEnterprise: Seq[String] = Seq(Views.jobSearch, Views.jobSearchExt)
  /** (view, view it is built on): Online creates the latter first. */
  val viewDependenciesOnline: List[(String, String)] = List(Views.jobSearchExt -> Views.jobSearch)

  object Views {
    val jobSearch = "v_job_search"
    val jobSearchExt = "v_job_search_ext"
  }

  /** Properties of the portal items and services created for a workflow item. */
  object CreateServiceItem {
    val tags: Seq[String] = Seq("workflow")
    val spatialReference: JsObject = Json.obj("wkid" -> 102100, "latestWkid" -> 3857)
    val initialExtent: JsObject = Json.obj(
      "xmin" -> -20037507.0671618, "ymin" -> -30240971.9583862,
      "xmax" -> 20037507.0671618, "ymax" -> 18398924.324645,
      "spatialReference" -> spatialReference)
  }

  object CreateItem {
    /** Resource folder of the schema templates (e.g. `v_job_search_postgres.sql`). */
    val schemaFolder = "schema"
  }

  object Layers {
    /** Job-location layers of the schema service → layer names in the locations view. */
    val layerNameMap: Map[String, String] = Map(
      "job_locations_points" -> "Job Locations (Points)",
      "job_locations_lines" -> "Job Locations (Lines)",
      "job_locations_polygons" -> "Job Locations (Polygons)")
  }
}
