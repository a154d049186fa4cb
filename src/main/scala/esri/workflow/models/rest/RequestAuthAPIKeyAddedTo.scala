package esri.workflow.models.rest

import enumeratum.{Enum, EnumEntry, PlayJsonEnum}

sealed trait RequestAuthAPIKeyAddedTo extends EnumEntry

/**
 * Where a web request sends its API key. JSON reads and writes each entry by its object name.
 */
object RequestAuthAPIKeyAddedTo extends Enum[RequestAuthAPIKeyAddedTo] with PlayJsonEnum[RequestAuthAPIKeyAddedTo] {
  val values = findValues

  case object QueryParams extends RequestAuthAPIKeyAddedTo
  case object Header extends RequestAuthAPIKeyAddedTo
}
