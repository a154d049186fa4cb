package esri.workflow.models.arcade

import enumeratum.{Enum, EnumEntry, PlayJsonEnum}

/** How an Arcade expression is parsed; JSON by entry name. */
sealed trait ArcadeParseMode extends EnumEntry

object ArcadeParseMode extends Enum[ArcadeParseMode] with PlayJsonEnum[ArcadeParseMode] {
  val values = findValues

  case object Standard extends ArcadeParseMode
}
