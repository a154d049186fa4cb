package esri.workflow.da.featureLayer

import esri.workflow.WorkflowConstants.FeatureLayerProperties
import play.api.libs.json.{JsResult, JsValue, Reads}

/**
 * Reads a T back from a queried feature: the feature's attributes through the type's format.
 */
trait StandardHitReader[T] {
  def fromFeature(feature: JsValue)(implicit reads: Reads[T]): JsResult[T] =
    (feature \ FeatureLayerProperties.Attributes).validate[T]
}
