package esri.workflow.models.portal

import java.time.ZonedDateTime

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Reads._
import play.api.libs.json._
import play.api.libs.functional.syntax._
import esri.workflow.models.steps.ReconcileCleanupInfo

case class VersionSummary
(
  versionName: String,
  versionGuid: String
)

object VersionSummary {
  /**
   * Read-only. Both fields are required, so a summary missing either one fails to parse; any other
   * fields are ignored.
   */
  implicit val reads: Reads[VersionSummary] = (
    (JsPath \ "versionName").read[String] and
      (JsPath \ "versionGuid").read[String]
    )(VersionSummary.apply _)
}

case class ReconcileAndPostResult
(
  results: ReconcileAndPostResultResponse,
  cleanupInfo: ReconcileCleanupInfo
)

object ReconcileAndPostResult {
  /**
   * The derived format needs implicit Formats for both field types. The response's format is found
   * in its companion object.
   */
  implicit val fmt: Format[ReconcileAndPostResult] = Json.format[ReconcileAndPostResult]
}

case class ReconcileAndPostSubmitted
(
  statusUrl: String,
  cleanupInfo: ReconcileCleanupInfo
)

object ReconcileAndPostSubmitted {
  implicit val fmt: Format[ReconcileAndPostSubmitted] = Json.format[ReconcileAndPostSubmitted]
}

/**
 * Only success is required when reading.
 */
case class ReconcileAndPostResultResponse
(
  success: Boolean,
  hasConflicts: Option[Boolean] = None,
  moment: Option[ZonedDateTime] = None,
  didPost: Option[Boolean] = None
)

object ReconcileAndPostResultResponse {
  // Missing optional fields fall back to the case class defaults; null values are left out when writing
  implicit val fmt: Format[ReconcileAndPostResultResponse] = Jsonx.formatCaseClass[ReconcileAndPostResultResponse]
}
