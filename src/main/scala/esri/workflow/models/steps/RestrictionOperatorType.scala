/*
 * Lists the operators an edit restriction can use; enumeratum reads and writes each one in JSON by
 * its entry name.
 */
package esri.workflow.models.steps

import enumeratum.{Enum, EnumEntry, PlayJsonEnum}

object RestrictionOperatorType extends Enum[RestrictionOperatorType] with PlayJsonEnum[RestrictionOperatorType] {

  case object CompletelyWithin extends RestrictionOperatorType

  case object Intersect extends RestrictionOperatorType

  /**
   * This list is written by hand, so a new case object must also be added here before it can be
   * parsed.
   */
  val values: IndexedSeq[RestrictionOperatorType] = IndexedSeq(CompletelyWithin, Intersect)

}

sealed trait RestrictionOperatorType extends EnumEntry
