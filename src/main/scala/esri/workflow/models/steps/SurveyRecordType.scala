package esri.workflow.models.steps

import enumeratum.{Enum, EnumEntry, PlayJsonEnum}

/** Whether a survey creates a new record or opens an existing one; JSON by entry name. */
sealed trait SurveyRecordType extends EnumEntry

object SurveyRecordType extends Enum[SurveyRecordType] with PlayJsonEnum[SurveyRecordType] {
  val values = findValues

  case object New extends SurveyRecordType
  case object Existing extends SurveyRecordType
}
