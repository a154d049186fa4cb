/*
 * Describes the JSON bodies for version requests and responses; each companion's implicit Format
 * lets Play's Json read and write its case class, with JSON keys matching the field names.
 */
package esri.workflow.models.rest

import esri.workflow.models.rest.diagram.AbstractDataSource
import play.api.libs.json.{Format, Json}

// **** Version management **** //
case class VersionUpdateArgs(dataSourceName: Option[String], dataReferenceId: Option[String], versionName: Option[String], versionGuid: Option[String], workflowAdministered: Option[Boolean])

object VersionUpdateArgs {
  /**
   * Every field is an Option, so a body that leaves out any key still parses, with that field read
   * as None.
   */
  implicit val formats: Format[VersionUpdateArgs] = Json.format[VersionUpdateArgs]
}

/**
 * Only dataSourceName is required; reading JSON without it fails, while the other keys may be
 * absent.
 */
case class Version(dataSourceName: String, versionName: Option[String], versionGuid: Option[String], workflowAdministered: Option[Boolean])

object Version {
  implicit val formats: Format[Version] = Json.format[Version]
}

// **** View Model style responses **** //
case class VersionInfo(dataSource: AbstractDataSource, versionName: Option[String], versionGuid: Option[String], workflowAdministered: Option[Boolean])
