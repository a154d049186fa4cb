package esri.workflow.models.rest

import enumeratum.{Enum, EnumEntry, PlayJsonEnum}

sealed trait SearchTypeQuery extends EnumEntry

/**
 * Filters saved searches by their type; `All` gives every type. JSON reads and writes each entry by its object name.
 */
object SearchTypeQuery extends Enum[SearchTypeQuery] with PlayJsonEnum[SearchTypeQuery] {
  val values = findValues

  case object All extends SearchTypeQuery
  case object Standard extends SearchTypeQuery
  case object Chart extends SearchTypeQuery
}
