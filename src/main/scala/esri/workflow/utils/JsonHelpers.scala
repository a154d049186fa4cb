package esri.workflow.utils

import esri.workflow.exceptions.WorkflowException
import play.api.Logger
import play.api.libs.json._

object JsonHelpers {

  implicit class JsResultValidator[T](result: JsResult[T]) {
    /** The value; a `JsError` is thrown as a `JsResultException`. `U` (a supertype of `T`) may be given or is `T`. */
    def handleJsError[U](implicit ev: T <:< U): U = ev(result.fold(errors => throw JsResultException(errors), identity))
  }

  implicit class OWritesOps[A](writes: OWrites[A]) {
    def addField[B](name: String, f: A => B)(implicit wb: Writes[B]): OWrites[A] =
      OWrites(a => writes.writes(a) + (name -> wb.writes(f(a))))

    def removeField(name: String): OWrites[A] = OWrites(a => writes.writes(a) - name)
  }

  implicit class FeatureLayerResponseJsonHelpers(json: JsValue) {
    /** The reply itself, unless it is an ArcGIS REST error (`{"error": {"code", "message", "details"}}`, sent with HTTP 200). */
    def getCheckedJson(implicit logger: Logger): JsValue = (json \ "error").toOption match {
      case Some(error) =>
        logger.warn(s"Error response: $error")
        val message = (error \ "message").asOpt[String].getOrElse("Request failed")
        val code = (error \ "code").asOpt[JsValue].fold("")(c => s" (code $c)")
        throw new WorkflowException(message + code, details = (error \ "details").asOpt[Seq[String]].filter(_.nonEmpty))
      case None => json
    }
  }

  /** The JSON as a JSON string (for attributes that hold JSON text). */
  def toStringValue(json: JsValue): JsValue = JsString(json.toString)
}
