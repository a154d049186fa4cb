package esri.workflow.models.rest

import enumeratum.{Enum, EnumEntry, PlayJsonEnum}

sealed trait ActivityTypeName extends EnumEntry

/**
 * The kind of job activity an output or record belongs to. JSON reads and writes each entry by its object name.
 */
object ActivityTypeName extends Enum[ActivityTypeName] with PlayJsonEnum[ActivityTypeName] {
  val values = findValues

  case object CreateJob extends ActivityTypeName
}
