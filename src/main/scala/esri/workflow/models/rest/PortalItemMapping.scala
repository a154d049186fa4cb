/*
 * Declares the fields an implementer must supply to map a portal item; only the target item id is
 * required.
 */
package esri.workflow.models.rest

trait PortalItemMapping {
  val sourcePortalType: Option[PortalType]
  val sourcePortalItemId: Option[String]
  val targetPortalItemId: String
  val sourcePortalUrl: Option[String]
  val targetPortalUrl: Option[String]
}
