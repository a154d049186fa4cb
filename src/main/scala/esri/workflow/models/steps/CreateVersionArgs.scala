package esri.workflow.models.steps

import esri.workflow.utils.DataSourceArgs
import play.api.libs.json.{Format, Json, Writes}

/** Arguments of a create-version step: the data sources to create versions on. */
case class CreateVersionArgs(selectedSources: Option[Seq[String]], arcadeSource: Option[String]) extends DataSourceArgs {
  override def withSelectedSources(newSources: Option[Seq[String]]): DataSourceArgs = copy(selectedSources = newSources)
}

object CreateVersionArgs {
  implicit val format: Format[CreateVersionArgs] = Json.format[CreateVersionArgs]

  /** The form stored in a diagram that uses centralized data references (`selectedSources` are their ids). */
  val writeCentralizedDiagramArgs: Writes[CreateVersionArgs] = format
}
