package esri.workflow.da.featureLayer

import play.api.libs.json.{Format, Json}

object DeleteResult {
  /**
   * Being in the companion, this is found implicitly; JSON keys match the field names objectId and
   * success.
   */
  implicit val fmt: Format[DeleteResult] = Json.format[DeleteResult]
}

final case class DeleteResult(objectId: Long, success: Boolean)
