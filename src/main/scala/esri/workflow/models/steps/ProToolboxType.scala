package esri.workflow.models.steps

import enumeratum.{Enum, EnumEntry, PlayJsonEnum}

/** Where the toolbox of an execute-GP step comes from; JSON by entry name. */
sealed trait ProToolboxType extends EnumEntry

object ProToolboxType extends Enum[ProToolboxType] with PlayJsonEnum[ProToolboxType] {
  val values = findValues

  case object System extends ProToolboxType
  case object Custom extends ProToolboxType
}
