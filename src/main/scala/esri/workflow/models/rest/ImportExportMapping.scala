package esri.workflow.models.rest

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import esri.workflow.utils.JsonHelpers._
import play.api.libs.json.{Format, Reads, Writes}

/**
  * Represents workflow import/export mapping.
  *
  * @param workflowItemId       Workflow item Id.
  * @param workflowItemName     Workflow item name.
  * @param diagrams             Properties for diagrams.
  * @param groupIdsToInclude    The group Ids to include in the export.
  * @param extendedProperties   Properties for extended property tables.
  * @param userDefinedSettings  Setting names, source and target values and whether the target value should be preserved during import.
  * @param mapSettings          Source and target map items and whether the target value should be preserved during import.
  * @param smtpSettings         Source and target smtp settings and whether the target value should be preserved during import.
  * @param groups               Source and target group Ids.
  */
case class ImportExportMapping(workflowItemId: String,
                               workflowItemName: Option[String],
                               diagrams: Option[Seq[DiagramMapping]] = None,
                               groupIdsToInclude: Option[GroupIdsToInclude] = None,
                               extendedProperties: Option[Seq[ExtendedPropertyTableMapping]] = None,
                               userDefinedSettings: Option[Seq[UserDefinedSettingMapping]] = None,
                               mapSettings: Option[MapSettingMapping] = None,
                               smtpSettings: Option[SMTPSettingMapping] = None,
                               groups: Option[Seq[GroupMapping]] = None) {
  /**
   * True when any SMTP, user-defined or map theme mapping (dark or light) has targetPreserveValue
   * set, with a missing flag counted as false. Diagrams, extended properties and groups are never
   * checked. Computed once, on first access.
   */
  lazy val containsPreservedValue: Boolean = (smtpSettings.exists(_.targetPreserveValue.getOrElse(false)) ||
    userDefinedSettings.exists(_.exists(_.targetPreserveValue.getOrElse(false))) ||
    mapSettings.exists(ms => ms.darkTheme.exists(_.targetPreserveValue.getOrElse(false)) ||
      ms.lightTheme.exists(_.targetPreserveValue.getOrElse(false))))
}

object ImportExportMapping {
  // groupIdsToInclude is accepted on input but never written out
  private val writer: Writes[ImportExportMapping] =
    // Built apart from the reader so that dropping the field only affects output.
    Jsonx.formatCaseClassUseDefaults[ImportExportMapping].removeField("groupIdsToInclude")

  /**
   * Missing fields take the case class defaults.
   */
  private val reader: Reads[ImportExportMapping] = Jsonx.formatCaseClassUseDefaults[ImportExportMapping]

  /**
   * A read followed by a write loses groupIdsToInclude, so round trips are not lossless.
   */
  implicit val format: Format[ImportExportMapping] = Format(reader, writer)
}
