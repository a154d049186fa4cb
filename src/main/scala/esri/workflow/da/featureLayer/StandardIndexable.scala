package esri.workflow.da.featureLayer

import esri.workflow.WorkflowConstants.FeatureLayerProperties
import esri.workflow.utils.WorkflowCustomNaming
import play.api.libs.json._

import scala.util.Try

/**
 * Writes a T as a feature for a feature-service table: its JSON form (the type's format, with
 * `WorkflowCustomNaming` field names) becomes the feature's attributes.
 */
trait StandardIndexable[T] {
  def toFeature(value: T)(implicit writes: Writes[T]): JsObject =
    Json.obj(FeatureLayerProperties.Attributes -> writes.writes(value))
}

object StandardIndexable {
  /**
   * The row format of a table: `format` with `WorkflowCustomNaming` field names, the `jsonTextFields` held as JSON
   * text, and null attributes read as absent (so a case-class default applies).
   */
  def tableFormat[T](format: OFormat[T], jsonTextFields: String*): Format[T] = WorkflowCustomNaming.workflowCustomFormat(OFormat[T](
    Reads[T] {
      case o: JsObject => format.reads(JsObject(o.fields.collect {
        case (k, JsString(text)) if jsonTextFields.contains(k) => k -> Try(Json.parse(text)).getOrElse(JsString(text))
        case (k, v) if v != JsNull => k -> v
      }))
      case other => format.reads(other)
    },
    OWrites[T](value => JsObject(format.writes(value).fields.map {
      case (k, v) if jsonTextFields.contains(k) => k -> JsString(Json.stringify(v))
      case field => field
    }))))
}
