/*
 * Converts centralized data references between JSON and their concrete subclasses, with the
 * "referenceType" field as the discriminator. Reading validates that field first, then hands the
 * whole object to the matching subclass format. Writing instead matches on the runtime subclass.
 * getFormat wraps a subclass OFormat and passes each value's referenceType to the writer's
 * addField. importHashWrites offers a separate serialization for import hashing that reuses w for
 * most types.
 */
package esri.workflow.models.rest.diagram

import esri.workflow.utils.JsonHelpers._
import play.api.libs.json._

object AbstractCentralizedDataReference {

  implicit val r: Reads[AbstractCentralizedDataReference] = new Reads[AbstractCentralizedDataReference] {
    def reads(json: JsValue) = {
      // The discriminator is read from the same object that is then parsed in full, so the
      // subclass format also sees the referenceType key. The result of handleJsError is matched
      // directly as a type value, not as a JsResult.
      val referenceType = (json \ "referenceType").validate[CentralizedDataReferenceType].handleJsError
      // A type value with no case here would throw a MatchError instead of returning a JsError.
      // Any new reference type therefore needs a case here and another in w.
      referenceType match {
        case CentralizedDataReferenceType.FeatureService         => Json.fromJson(json)(FeatureServiceDataReference.formats)
        case CentralizedDataReferenceType.Survey                 => Json.fromJson(json)(SurveyDataReference.formats)
        case CentralizedDataReferenceType.GeoprocessingService   => Json.fromJson(json)(GeoprocessingServiceDataReference.formats)
        case CentralizedDataReferenceType.WebMap                 => Json.fromJson(json)(WebMapDataReference.formats)
        case CentralizedDataReferenceType.ProProject             => Json.fromJson(json)(ProProjectDataReference.formats)
        case CentralizedDataReferenceType.ProMapItem             => Json.fromJson(json)(ProMapItemDataReference.formats)
        case CentralizedDataReferenceType.ProSceneItem           => Json.fromJson(json)(ProSceneItemDataReference.formats)
        case CentralizedDataReferenceType.ProTaskItem            => Json.fromJson(json)(ProTaskItemDataReference.formats)
        case CentralizedDataReferenceType.ProLayoutItem          => Json.fromJson(json)(ProLayoutItemDataReference.formats)
        case CentralizedDataReferenceType.ProSystemToolboxItem   => Json.fromJson(json)(ProSystemToolboxItemDataReference.formats)
        case CentralizedDataReferenceType.ProCommand             => Json.fromJson(json)(ProCommandDataReference.formats)
      }
    }
  }

  implicit val w: Writes[AbstractCentralizedDataReference] = new Writes[AbstractCentralizedDataReference] {
    // Dispatch is on the runtime class, not on the referenceType field. The JSON therefore follows
    // whichever subclass the value actually is.
    def writes(o: AbstractCentralizedDataReference) = o match {
      case fs: FeatureServiceDataReference               => Json.toJson(fs)(FeatureServiceDataReference.formats)
      case s: SurveyDataReference                        => Json.toJson(s)(SurveyDataReference.formats)
      case gs: GeoprocessingServiceDataReference         => Json.toJson(gs)(GeoprocessingServiceDataReference.formats)
      case wm: WebMapDataReference                       => Json.toJson(wm)(WebMapDataReference.formats)
      case pp: ProProjectDataReference                   => Json.toJson(pp)(ProProjectDataReference.formats)
      case pmi: ProMapItemDataReference                  => Json.toJson(pmi)(ProMapItemDataReference.formats)
      case psi: ProSceneItemDataReference                => Json.toJson(psi)(ProSceneItemDataReference.formats)
      case pti: ProTaskItemDataReference                 => Json.toJson(pti)(ProTaskItemDataReference.formats)
      case pli: ProLayoutItemDataReference               => Json.toJson(pli)(ProLayoutItemDataReference.formats)
      case pstx: ProSystemToolboxItemDataReference       => Json.toJson(pstx)(ProSystemToolboxItemDataReference.formats)
      case pc: ProCommandDataReference                   => Json.toJson(pc)(ProCommandDataReference.formats)
    }
  }

  def getFormat[T <: AbstractCentralizedDataReference](format: OFormat[T]): Format[T] = {
    // Only the reads half of the given OFormat is kept. It is rewrapped so that the returned
    // Format pairs it with the writer built on the next line.
    val r = Reads { json: JsValue => format.reads(json) }
    // The writer comes from addField, given the key "referenceType" and each value's own
    // referenceType. That is the key the Reads at the top of this object dispatches on.
    val w = format.addField("referenceType", _.referenceType)
    Format(r, w)
  }

  // Writes for import hashing; types without a dedicated writer fall back to w
  val importHashWrites = Writes { reference: AbstractCentralizedDataReference =>
    reference match {
      case fs: FeatureServiceDataReference        => Json.toJson(fs)(FeatureServiceDataReference.importHashWrites)
      case s: SurveyDataReference                 => Json.toJson(s)(SurveyDataReference.importHashWrites)
      case gs: GeoprocessingServiceDataReference  => Json.toJson(gs)(GeoprocessingServiceDataReference.importHashWrites)
      case wm: WebMapDataReference                => Json.toJson(wm)(WebMapDataReference.importHashWrites)
      // The fallback goes through w. For example, a ProProjectDataReference is hashed with exactly
      // the JSON that ProProjectDataReference.formats writes.
      case _ => Json.toJson(reference)(w)
    }
  }

}

// Centralized Data Reference
abstract class AbstractCentralizedDataReference {
  val id: String
  val alias: String
  /**
   * Each subclass supplies this value. The writer built in getFormat reads it from the instance
   * being serialized.
   */
  val referenceType: CentralizedDataReferenceType
}
