package esri.workflow.models.steps

import enumeratum.{Enum, EnumEntry, PlayJsonEnum}

/** Where a Pro project is opened from: a file path or a portal item; JSON by entry name. */
sealed trait ProjectType extends EnumEntry

object ProjectType extends Enum[ProjectType] with PlayJsonEnum[ProjectType] {
  val values = findValues

  case object Path extends ProjectType
  case object PortalItem extends ProjectType
}
