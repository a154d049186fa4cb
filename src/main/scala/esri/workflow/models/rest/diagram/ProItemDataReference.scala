/*
 * Mixin trait that requires an implementing reference to expose a named item and its item type.
 */
package esri.workflow.models.rest.diagram

trait ProItemDataReference {

  val proItemName:String
  val itemType:ProItemType
}
