package esri.workflow.da.featureLayer

import esri.workflow.WorkflowConstants.FeatureLayerProperties.Features
import esri.workflow.exceptions.WorkflowDataStoreException
import esri.workflow.utils.JsonHelpers._
import org.apache.pekko.stream.scaladsl.Source
import org.apache.pekko.util.ByteString
import play.api.Logger
import play.api.libs.json._
import play.api.libs.ws.WSBodyWritables._
import play.api.mvc.MultipartFormData
import play.api.mvc.MultipartFormData.FilePart

import scala.concurrent.{ExecutionContext, Future}

object DeleteResult {
  /**
   * Being in the companion, this is found implicitly; JSON keys match the field names objectId and
   * success.
   */
  implicit val fmt: Format[DeleteResult] = Json.format[DeleteResult]
}

final case class DeleteResult(objectId: Long, success: Boolean)

/**
 * Equality conditions on table fields, joined by AND; `Where()` selects every row. Values are turned into SQL literals
 * here (strings quoted with their quotes doubled, numbers as they are), so no caller splices a value into a where clause.
 */
final case class Where(conditions: (String, Any)*) {
  require(conditions.forall(_._1.matches("\\w+")), "Where needs field names")

  def sql: String = if (conditions.isEmpty) "1=1" else conditions.map {
    case (field, value: String) => s"$field = '${value.replace("'", "''")}'"
    case (field, value: Int) => s"$field = $value"
    case (field, value: Long) => s"$field = $value"
    case (field, value) => throw new IllegalArgumentException(s"Unsupported value for $field: $value")
  }.mkString(" AND ")
}

/**
 * One table of a workflow item's feature service (named by `WorkflowConstants.Tables`), rows read and written as T.
 * Every operation fails when the service answers an error or reports an edit as not done.
 */
class FeatureLayer[T](ctx: RequestContextUnknownSchema, table: String, factory: FeatureLayerFactory)
                     (implicit ec: ExecutionContext) {

  implicit private val logger: Logger = Logger(getClass)

  private def url(operation: String): Future[String] = Future.delegate(factory.layerUrl(ctx, table)).map(l => s"$l/$operation")

  /** `operation` of the table's layer (a GET, or a form POST when `post`): the checked reply. */
  private def call(operation: String, post: Boolean, params: (String, String)*): Future[JsValue] =
    url(operation).flatMap(factory.call(_, ctx, params, post))

  private def edits(operation: String, resultsKey: String, form: (String, String)*): Future[Seq[JsValue]] =
    call(operation, post = true, form: _*).map { js =>
      val results = (js \ resultsKey).as[Seq[JsValue]]
      results.find(r => !(r \ "success").asOpt[Boolean].contains(true)).foreach { failed =>
        throw new WorkflowDataStoreException(s"$operation on $table failed: ${(failed \ "error").asOpt[JsValue].getOrElse(failed)}")
      }
      results
    }

  /** Adds one row; completes with its object id. */
  def addFeature(feature: T)(implicit indexable: StandardIndexable[T], format: Format[T]): Future[Long] =
    addFeatures(Seq(feature)).map(_.head)

  /** Adds the rows in one request; completes with their object ids. */
  def addFeatures(features: Seq[T])(implicit indexable: StandardIndexable[T], format: Format[T]): Future[Seq[Long]] =
    edits("addFeatures", "addResults", "features" -> Json.stringify(Json.toJson(features.map(indexable.toFeature))))
      .map(_.map(r => (r \ "objectId").as[Long]))

  /** The matching features as the service sends them (attributes, and geometry when `returnGeometry`). */
  def queryFeatures(where: Where, options: QueryOptions = QueryOptions(Nil), returnGeometry: Boolean = false): Future[JsValue] =
    call("query", post = false, Seq("where" -> where.sql, "returnGeometry" -> returnGeometry.toString,
      "orderByFields" -> FeatureLayer.ObjectIdField) ++ options.asParamMap: _*)

  /** The matching rows, in object id order. */
  def query(where: Where, options: QueryOptions = QueryOptions(Nil))(implicit reader: StandardHitReader[T], reads: Reads[T]): Future[Seq[T]] =
    queryFeatures(where, options).map(js => (js \ Features).as[Seq[JsValue]].map(reader.fromFeature(_).get))

  def queryObjectIds(where: Where): Future[Seq[Long]] =
    call("query", post = false, "where" -> where.sql, "returnIdsOnly" -> "true")
      .map(js => (js \ "objectIds").asOpt[Seq[Long]].getOrElse(Nil))

  /** Sets attributes (table field names) of rows; each object holds the row's `objectid`. */
  def updateFeatures(attributes: Seq[JsObject]): Future[Unit] =
    edits("updateFeatures", "updateResults", "features" -> Json.stringify(Json.toJson(attributes.map(a => Json.obj("attributes" -> a)))))
      .map(_ => ())

  /** Deletes the matching rows (and their attachments); completes with what was deleted. */
  def deleteFeatures(where: Where): Future[Seq[DeleteResult]] =
    edits("deleteFeatures", "deleteResults", "where" -> where.sql).map(_.map(_.as[DeleteResult]))

  /** Attaches a file to row `objectId`; completes with the attachment's id. */
  def addAttachment(objectId: Long, content: Source[ByteString, _], filename: String, contentType: Option[String],
                    fileSize: Long): Future[Long] =
    url(s"$objectId/addAttachment").flatMap(factory.authorized(_, ctx)).flatMap(_.post(Source.single[MultipartFormData.Part[Source[ByteString, _]]](
      FilePart("attachment", filename, contentType, content, fileSize)))).map { resp =>
      val js = resp.json.getCheckedJson
      val result = js \ "addAttachmentResult"
      if (!(result \ "success").asOpt[Boolean].contains(true))
        throw new WorkflowDataStoreException(s"addAttachment on $table failed: ${(result \ "error").asOpt[JsValue].getOrElse(js)}")
      (result \ "objectId").as[Long]
    }
}

object FeatureLayer {
  val ObjectIdField = "objectid"
}
