package esri.workflow.models.steps

import enumeratum.{Enum, EnumEntry, PlayJsonEnum}

/** How a define-location step gets the location: drawn, selected from a layer or searched; JSON by entry name. */
sealed trait MethodType extends EnumEntry

object MethodType extends Enum[MethodType] with PlayJsonEnum[MethodType] {
  val values = findValues

  case object Draw extends MethodType
  case object Select extends MethodType
  case object Search extends MethodType
}
