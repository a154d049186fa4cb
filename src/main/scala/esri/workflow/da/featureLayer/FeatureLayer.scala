package esri.workflow.da.featureLayer

import play.api.libs.json.{Format, Json}

import scala.concurrent.Future

object DeleteResult {
  /**
   * Being in the companion, this is found implicitly; JSON keys match the field names objectId and
   * success.
   */
  implicit val fmt: Format[DeleteResult] = Json.format[DeleteResult]
}

final case class DeleteResult(objectId: Long, success: Boolean)

/**
 * One table of a workflow item's feature service (named by `WorkflowConstants.Tables`), rows read and written as T.
 */
class FeatureLayer[T](ctx: RequestContextUnknownSchema, table: String) {

  /** Adds one row; completes with its object id. */
  def addFeature(feature: T)(implicit indexable: StandardIndexable[T], format: Format[T]): Future[Long] = ???
}
