package esri.workflow.models.rest

import enumeratum.{Enum, EnumEntry, PlayJsonEnum}

sealed trait ItemType extends EnumEntry

/**
 * The kind of configuration item a share relationship shares. JSON reads and writes each entry by its object name.
 */
object ItemType extends Enum[ItemType] with PlayJsonEnum[ItemType] {
  val values = findValues

  case object JobTemplate extends ItemType
  case object SavedSearch extends ItemType
}
