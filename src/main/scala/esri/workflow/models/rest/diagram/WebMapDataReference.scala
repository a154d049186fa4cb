/*
 * Describes a web-map data reference that carries a portal item and a validation flag, and
 * supplies its JSON handling. The implicit format wraps a macro-derived case-class format with
 * AbstractCentralizedDataReference.getFormat, while a separate writer built for import hashing
 * passes its output through removeField for "isValidated".
 */
package esri.workflow.models.rest.diagram

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import esri.workflow.utils.JsonHelpers._
import play.api.libs.json._

/**
  * Case class that implements CentralizedDataReferenceType.WebMap
  */
case class WebMapDataReference (override val id: String, override val alias: String, override val isValidated: Boolean,
                                portalItem:CentralizedDataReferencePortalItemInfo) extends
  AbstractCentralizedDataReference with ValidatedDataReference with PortalItemDataReference {
  /**
   * Fixed to the WebMap singleton type, so every instance reports WebMap whatever its other fields
   * hold.
   */
  override val referenceType: CentralizedDataReferenceType.WebMap.type = CentralizedDataReferenceType.WebMap
}

/**
  * companion object which contains the formatters for validating/serializing/deserializing JSON
  */
object WebMapDataReference {
  /**
   * Macro-derived format that falls back to declared default values when fields are absent; it is
   * private and is used only as the input to getFormat.
   */
  private val formatCaseClassUseDefaults = Jsonx.formatCaseClassUseDefaults[WebMapDataReference]
  implicit val formats: Format[WebMapDataReference] = AbstractCentralizedDataReference.getFormat(formatCaseClassUseDefaults)
  /**
   * Derived separately from the format above, then given to removeField with "isValidated", so
   * this writer never goes through getFormat.
   */
  val importHashWrites: OWrites[WebMapDataReference] = Jsonx.formatCaseClassUseDefaults[WebMapDataReference].removeField("isValidated")
}
