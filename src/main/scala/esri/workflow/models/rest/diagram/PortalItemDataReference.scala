/*
 * Mixin trait that requires an implementing data reference to expose its portal item info.
 */
package esri.workflow.models.rest.diagram

trait PortalItemDataReference {
  val portalItem:CentralizedDataReferencePortalItemInfo
}
