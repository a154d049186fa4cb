package esri.workflow.models.rest

import enumeratum.{Enum, EnumEntry, PlayJsonEnum}

sealed trait AssignedType extends EnumEntry

/**
 * Whether a job or step is assigned to a portal user or to a group. JSON reads and writes each entry by its object name.
 */
object AssignedType extends Enum[AssignedType] with PlayJsonEnum[AssignedType] {
  val values = findValues

  case object Group extends AssignedType
  case object User extends AssignedType
}
