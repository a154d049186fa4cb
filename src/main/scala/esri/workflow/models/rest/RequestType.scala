/*
 * Defines the HTTP request methods as an enumeration that Play JSON reads and writes by entry
 * name.
 */
package esri.workflow.models.rest

import enumeratum.{Enum, EnumEntry, PlayJsonEnum}

sealed trait RequestType extends EnumEntry

object RequestType extends Enum[RequestType] with PlayJsonEnum[RequestType] {
  /**
   * findValues collects every case object declared below, so a new method needs only another case
   * object.
   */
  val values = findValues

  case object GET extends RequestType
  case object POST extends RequestType
  case object PUT extends RequestType
  case object DELETE extends RequestType
  case object HEAD extends RequestType
  case object PATCH extends RequestType
  case object OPTIONS extends RequestType
}
