/*
 * Holds a data-quality-rules step's arguments and their Play JSON format.
 */
package esri.workflow.models.steps.dataQualityRules

import esri.workflow.utils.DataSourceArgs
import play.api.libs.json.{Format, Json}

/** Arguments of a data-quality-rules step: the data sources it checks. */
case class DataQualityRulesArgs(selectedSources: Option[Seq[String]], arcadeSource: Option[String]) extends DataSourceArgs {
  /**
   * Only selectedSources is replaced; copy keeps arcadeSource.
   */
  override def withSelectedSources(newSources: Option[Seq[String]]): DataSourceArgs = copy(selectedSources = newSources)
}

object DataQualityRulesArgs {
  /**
   * Both fields are Options, so a missing key reads as None.
   */
  implicit val format: Format[DataQualityRulesArgs] = Json.format[DataQualityRulesArgs]
}
