/*
 * Defines the export request model: a file-type enum serialized by entry name, and a settings
 * record whose optional fields are read and written through a derived Play JSON format.
 */
package esri.workflow.models.rest

import enumeratum._
import play.api.libs.json._

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx

sealed trait ExportFileType extends EnumEntry
object ExportFileType extends Enum[ExportFileType] with PlayJsonEnum[ExportFileType] {
  /**
   * Lists both entries, so JSON lookups by name accept only "wmc" or "json".
   */
  val values: IndexedSeq[ExportFileType] = IndexedSeq(wmc, json)
  case object wmc extends ExportFileType
  case object json extends ExportFileType
}

case class ExportSettings(
    jobTemplateIds: Option[Seq[String]]
  , diagramIds: Option[Seq[String]]
  , includeOtherConfiguration: Option[Boolean]
  , passphrase: Option[String] = None
)
object ExportSettings {
  /**
   * Derived with play-json-extensions, which reads absent Option fields as None.
   */
  implicit val format: Format[ExportSettings] = Jsonx.formatCaseClass[ExportSettings]
}
