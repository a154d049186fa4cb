package esri.workflow.models.rest

import enumeratum.{Enum, EnumEntry, PlayJsonEnum}

sealed trait RelationshipType extends EnumEntry

/**
 * How the records of an extended-property table (or of a survey) relate to a job: one record per job, or many. JSON reads and writes each entry by its object name.
 */
object RelationshipType extends Enum[RelationshipType] with PlayJsonEnum[RelationshipType] {
  val values = findValues

  case object OneToOne extends RelationshipType
  case object OneToMany extends RelationshipType
}
