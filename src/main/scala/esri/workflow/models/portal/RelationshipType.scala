/*
 * A closed set of relationship kinds, read from and written to Play JSON by each case object's
 * name.
 */
package esri.workflow.models.portal

import enumeratum.{Enum, EnumEntry, PlayJsonEnum}

sealed trait RelationshipType extends EnumEntry

object RelationshipType extends Enum[RelationshipType] with PlayJsonEnum[RelationshipType] {

  case object Workflow2Service extends RelationshipType

  case object Workflow2LocationsView extends RelationshipType

  /**
   * findValues gathers the case objects above, so adding a kind needs only another case object.
   */
  override val values: IndexedSeq[RelationshipType] = findValues

}
