package esri.workflow.models.steps

import enumeratum.{Enum, EnumEntry, PlayJsonEnum}

/** Mode a survey form opens in; JSON by entry name. */
sealed trait SurveyMode extends EnumEntry

object SurveyMode extends Enum[SurveyMode] with PlayJsonEnum[SurveyMode] {
  val values = findValues

  case object New extends SurveyMode
  case object Edit extends SurveyMode
  case object View extends SurveyMode
}
