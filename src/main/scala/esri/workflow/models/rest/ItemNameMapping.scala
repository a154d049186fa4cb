/*
 * Wraps one workflow item name as a kind of MappingItem.
 */
package esri.workflow.models.rest

case class ItemNameMapping(
  workflowItemName: String) extends MappingItem
