package esri.workflow.da.featureLayer

import esri.workflow.WorkflowConstants.FeatureLayerProperties
import play.api.libs.json.{JsObject, Json, Writes}

/**
 * Writes a T as a feature for a feature-service table: its JSON form (the type's format, with
 * `WorkflowCustomNaming` field names) becomes the feature's attributes.
 */
trait StandardIndexable[T] {
  def toFeature(value: T)(implicit writes: Writes[T]): JsObject =
    Json.obj(FeatureLayerProperties.Attributes -> writes.writes(value))
}
