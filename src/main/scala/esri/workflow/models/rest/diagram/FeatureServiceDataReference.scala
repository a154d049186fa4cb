package esri.workflow.models.rest.diagram

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import esri.workflow.utils.JsonHelpers._
import play.api.libs.json._

/**
 * A feature service data reference.
 *
 * @param id The data reference ID
 * @param alias The name of the data reference
 * @param isValidated When the data is validated for a diagram
 * @param capabilities The capabilities of the feature service
 * @param portalItem The associated portal item
 */
case class FeatureServiceDataReference(override val id: String,
                                       override val alias: String,
                                       override val isValidated: Boolean,
                                       capabilities: Option[Seq[FeatureServiceDataReferenceCapabilities]],
                                       portalItem: CentralizedDataReferencePortalItemInfo)
  extends AbstractCentralizedDataReference
  with AbstractDataSource
  with ValidatedDataReference
  with PortalItemDataReference {

  /**
   * Typed as the singleton FeatureService, so the reference type is fixed at compile time.
   */
  override val referenceType: CentralizedDataReferenceType.FeatureService.type = CentralizedDataReferenceType.FeatureService

  /**
   * The display name comes from alias, not id.
   */
  def getName: String = alias
}

object FeatureServiceDataReference {

  /**
   * Shared by formats and importHashWrites, so both serialize the same case-class fields.
   */
  private val formatCaseClassUseDefaults: OFormat[FeatureServiceDataReference] =
    Jsonx.formatCaseClassUseDefaults[FeatureServiceDataReference]

  /**
   * JSON serialization functions.
   */
  implicit val formats: Format[FeatureServiceDataReference] =
    AbstractCentralizedDataReference.getFormat(formatCaseClassUseDefaults)

  /**
   * A format that omits the isValidated attribute used when determining the
   * import hash of a centralized data source.
   */
  val importHashWrites: OWrites[FeatureServiceDataReference] = {
    // Derived from the unwrapped case-class format rather than formats, so these writes bypass
    // AbstractCentralizedDataReference.getFormat and differ from the stored JSON only by the
    // dropped flag.
    formatCaseClassUseDefaults.removeField("isValidated")
  }
}
