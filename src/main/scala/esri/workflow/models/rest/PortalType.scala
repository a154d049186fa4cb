package esri.workflow.models.rest

import enumeratum.{Enum, EnumEntry, PlayJsonEnum}

sealed trait PortalType extends EnumEntry

/**
 * Where a portal item lives: the portal of the workflow item, or another portal (given by its URL). JSON reads and writes each entry by its object name.
 */
object PortalType extends Enum[PortalType] with PlayJsonEnum[PortalType] {
  val values = findValues

  case object Current extends PortalType
  case object External extends PortalType
}
