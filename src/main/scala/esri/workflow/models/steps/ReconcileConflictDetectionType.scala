package esri.workflow.models.steps

import enumeratum.{Enum, EnumEntry, PlayJsonEnum}

sealed trait ReconcileConflictDetectionType extends EnumEntry

/*
 * These correspond to API values for conflict detection type:
 *     byAttribute => Occurs on same record anywhere in the extent (could overwrite edits made within the selection bounds). Better concurrency matching SDE+EqualsByAttribute
 *     byObject => Occurs only on same record in selected extent (could overwrite edits made outside bounds selection bounds). Same concurrency as SDE+EqualsByObject
 */
object ReconcileConflictDetectionType extends Enum[ReconcileConflictDetectionType] with PlayJsonEnum[ReconcileConflictDetectionType] {

  /**
   * Every case object must be listed here, or it cannot be read back from JSON.
   */
  val values = IndexedSeq(
    byObject, byAttribute
  )

  /**
   * The object names are the JSON strings, so renaming one breaks stored arguments.
   */
  case object byObject extends ReconcileConflictDetectionType
  case object byAttribute extends ReconcileConflictDetectionType
}
