/*
 * Enumerates the three kinds of job location change; enumeratum finds the case objects, and
 * PlayJsonEnum reads and writes them by name.
 */
package esri.workflow.actors

import enumeratum._

object LocationUpdateType  extends Enum[LocationUpdateType] with PlayJsonEnum[LocationUpdateType] {
  val values = findValues
  case object LocationAdded extends LocationUpdateType
  case object LocationUpdated extends LocationUpdateType
  case object LocationDeleted extends LocationUpdateType
}
sealed trait LocationUpdateType extends EnumEntry
