package esri.workflow.models.steps

import play.api.libs.json._

import scala.util.Try

/** What a user may do with a running step; in JSON a set is an array of the names. */
object AllowedAction extends Enumeration {
  type AllowedActions = ValueSet

  val Cancel, Refresh = Value

  implicit val format: Format[AllowedActions] = Format(
    Reads(_.validate[Seq[String]].flatMap { names =>
      Try(ValueSet(names.map(withName): _*)).fold(_ => JsError("error.invalid.allowedAction"), JsSuccess(_))
    }),
    Writes(actions => Json.toJson(actions.toSeq.map(_.toString))))
}
