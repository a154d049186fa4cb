/*
 * Records one version's reconcile-and-post result for a data source. The conflict, post and
 * timestamp fields are optional, so the JSON may omit them.
 */
package esri.workflow.models.steps

import java.time.ZonedDateTime

import play.api.libs.json.{Format, Json}

case class ReconcileAndPostOutput(
  version: String,
  dataSource: String,
  success:Boolean,
  hasConflicts: Option[Boolean],
  didPost: Option[Boolean],
  moment: Option[ZonedDateTime]
)
object ReconcileAndPostOutput {
  implicit val fmt: Format[ReconcileAndPostOutput] = Json.format[ReconcileAndPostOutput]
}
