package esri.workflow.da.featureLayer

import enumeratum.{Enum, EnumEntry, PlayJsonEnum}

/**
 * The hosted feature services of a workflow item: the schema, its view and the locations view.
 */
sealed trait LayerType extends EnumEntry

object LayerType extends Enum[LayerType] with PlayJsonEnum[LayerType] {
  val values: IndexedSeq[LayerType] = findValues

  case object WorkflowSchema extends LayerType
  case object WorkflowSchemaView extends LayerType
  case object WorkflowLocationsView extends LayerType
}
