/*
 * Models a centralized data reference of the ProProject kind, tied to a portal item, along with
 * the play-json format used to read and write it; the reference type is fixed by the class rather
 * than supplied as data.
 */
package esri.workflow.models.rest.diagram

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json._

case class ProProjectDataReference(override val id: String,
                                   override val alias: String,
                                   override val isValidated: Boolean,
                                   portalItem: CentralizedDataReferencePortalItemInfo)
                                      extends AbstractCentralizedDataReference with ValidatedDataReference with PortalItemDataReference {
  /**
   * Declared in the body, not the constructor, so every instance reports ProProject, and the
   * derived case-class format does not cover it.
   */
  override val referenceType: CentralizedDataReferenceType.ProProject.type = CentralizedDataReferenceType.ProProject
}

object ProProjectDataReference {
  /**
   * The Jsonx-derived format covers the four constructor fields and is passed through the shared
   * getFormat of the abstract reference.
   */
  implicit val formats: Format[ProProjectDataReference] = AbstractCentralizedDataReference.getFormat[ProProjectDataReference](Jsonx.formatCaseClass[ProProjectDataReference])
}
