/*
 * Models a data reference to a geoprocessing service and supplies its JSON handling: one
 * case-class format is wrapped as the implicit format and also reused, minus the validation flag,
 * for import-hash writing.
 */
package esri.workflow.models.rest.diagram

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import esri.workflow.utils.JsonHelpers._

case class GeoprocessingServiceDataReference(id: String,
                                             alias: String,
                                             isValidated: Boolean,
                                             standaloneGPUrl: Option[String] = None,
                                             portalItem: Option[CentralizedDataReferencePortalItemInfo],
                                             acceptsToken: Option[Boolean] = None
                                              ) extends AbstractCentralizedDataReference with ValidatedDataReference {
  /**
   * Fixed per class, so every instance reports the geoprocessing-service type.
   */
  override val referenceType: CentralizedDataReferenceType.GeoprocessingService.type = CentralizedDataReferenceType.GeoprocessingService
}

object GeoprocessingServiceDataReference {
  /**
   * When reading, absent fields fall back to their declared defaults, so missing standaloneGPUrl
   * or acceptsToken become None.
   */
  private val formatCaseClassUseDefaults = Jsonx.formatCaseClassUseDefaults[GeoprocessingServiceDataReference]

  implicit val formats = AbstractCentralizedDataReference.getFormat(formatCaseClassUseDefaults)

  /**
   * Serialized output omits isValidated, so two references differing only in validation state
   * write identical JSON here.
   */
  val importHashWrites = formatCaseClassUseDefaults.removeField("isValidated")
}
