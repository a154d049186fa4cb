/*
 * Four fixed access values, each read from and written to Play JSON as its name by enumeratum.
 */
package esri.workflow.models.portal

import enumeratum.{Enum, EnumEntry, PlayJsonEnum}

/** AccessType used for ArcGIS Online portal
  */
sealed trait AccessType extends EnumEntry

object AccessType extends Enum[AccessType] with PlayJsonEnum[AccessType]{
  /**
   * Listed by hand, so a case object left out here can't be parsed from its name.
   */
  val values: IndexedSeq[AccessType] = IndexedSeq(`private`, public, org, shared)
  case object `private` extends AccessType
  case object public extends AccessType
  case object org extends AccessType
  case object shared extends AccessType
}
