package esri.workflow.utils

import play.api.libs.json._

/** Field names of the feature-service tables: the case-class field `createdDate` is the attribute `created_date`. */
object WorkflowCustomNaming {

  def workflowCustomFormat[T](format: OFormat[T]): Format[T] = Format(
    Reads {
      case o: JsObject => format.reads(rename(o, toFieldName = false))
      case other => format.reads(other)
    },
    Writes(value => rename(format.writes(value), toFieldName = true)))

  private def rename(json: JsObject, toFieldName: Boolean): JsObject = JsObject(json.fields.map { case (key, value) =>
    (if (toFieldName) "([A-Z])".r.replaceAllIn(key, m => "_" + m.group(1).toLowerCase)
     else "_([a-z0-9])".r.replaceAllIn(key, _.group(1).toUpperCase)) -> value
  })
}
