/*
 * Describes the inputs of a reconcile-and-post step: the conflict detection type, whether to abort
 * on conflict or post, optional alternate credentials or token, and which data sources to use. The
 * companion's Format reads and writes it as JSON.
 */
package esri.workflow.models.steps

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import esri.workflow.utils.DataSourceArgs
import play.api.libs.json.Format

// the arguments used for ReconcileAndPost components
case class ReconcileAndPostArgs(
  arcadeSource: Option[String],
  selectedSources: Option[Seq[String]],
  isAsync: Boolean = false,
  selectedConflictDetectionMethod: ReconcileConflictDetectionType,
  abortOnConflict: Boolean = false,
  postVersions: Boolean = true,
  runAsDifferentUser: Boolean = false,
  username: Option[String],
  password: Option[String],
  dataSourceNames: Option[Seq[String]],
  tokenToUse: Option[String]
) extends DataSourceArgs with AsyncArgs {
  /**
   * Returns a copy that differs only in selectedSources, and leaves this instance unchanged.
   */
  override def withSelectedSources(newSources: Option[Seq[String]]): DataSourceArgs = this.copy(selectedSources = newSources)
}
object ReconcileAndPostArgs {
  // missing boolean fields fall back to the constructor defaults
  implicit val format: Format[ReconcileAndPostArgs] = Jsonx.formatCaseClassUseDefaults[ReconcileAndPostArgs]
}
