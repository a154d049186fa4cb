package esri.workflow.models.steps

import enumeratum.{Enum, EnumEntry, PlayJsonEnum}

/** Geometry type of the location a define-location step asks for; JSON by entry name. */
sealed trait GeometryType extends EnumEntry

object GeometryType extends Enum[GeometryType] with PlayJsonEnum[GeometryType] {
  val values = findValues

  case object Point extends GeometryType
  case object Multipoint extends GeometryType
  case object Polyline extends GeometryType
  case object Polygon extends GeometryType
}
