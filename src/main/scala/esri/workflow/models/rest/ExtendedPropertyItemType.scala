package esri.workflow.models.rest

import enumeratum.{Enum, EnumEntry, PlayJsonEnum}

sealed trait ExtendedPropertyItemType extends EnumEntry

/**
 * The portal item an extended-property table is kept in, when it is not a table of the workflow item. JSON reads and writes each entry by its object name.
 */
object ExtendedPropertyItemType extends Enum[ExtendedPropertyItemType] with PlayJsonEnum[ExtendedPropertyItemType] {
  val values = findValues

  case object FeatureService extends ExtendedPropertyItemType
  case object SurveyForm extends ExtendedPropertyItemType
}
