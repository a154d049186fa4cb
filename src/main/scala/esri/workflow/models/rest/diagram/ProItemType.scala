/*
 * A closed set of five item kinds, read and written as Play JSON strings that match the object
 * names, such as "Scene".
 */
package esri.workflow.models.rest.diagram

import enumeratum._

import scala.collection.immutable

sealed trait ProItemType extends EnumEntry

object ProItemType extends Enum[ProItemType] with PlayJsonEnum[ProItemType] {
  /**
   * findValues collects the case objects below at compile time, in declaration order.
   */
  val values: immutable.IndexedSeq[ProItemType] = findValues

  case object Map extends ProItemType
  case object Layout extends ProItemType
  case object Scene extends ProItemType
  case object Task extends ProItemType
  case object SystemToolbox extends ProItemType
}
