/*
 * Sends owner-scoped content requests to the portal: each call posts to a path under
 * `content/users/<owner>`, with the caller's token as the first parameter. Replies are checked in
 * one of three ways: a `success` flag, a required id field, or per-item share results that must
 * cover every item. A failed check throws `PortalException`, which fails the returned future. Only
 * `createSchema` turns that exception into `None`. `createViewService` chains creation and
 * optional public sharing, so it yields the view's id only after both steps succeed.
 */
package esri.workflow.models.portal

import esri.workflow.exceptions.PortalException
import esri.workflow.utils.arcgisClient.ArcGISClient
import org.apache.pekko.Done
import play.api.Logger
import play.api.libs.json.{JsObject, JsString, JsValue, Json}

import javax.inject.{Inject, Singleton}
import scala.concurrent.{ExecutionContext, Future}

/** Portal content administration on behalf of the item owner: the workflow item, its services, relationships and sharing. */
@Singleton
class PortalAdminClient @Inject()(ws: ArcGISClient)(implicit ec: ExecutionContext) {
  private val logger = Logger(this.getClass)
  private val workflowItemType = "Workflow"

  /**
   * Puts the token in front of the given parameters and always posts, so callers pass only the
   * operation's own parameters.
   */
  private def post(path: String, params: (String, String)*)(implicit token: String): Future[JsValue] =
    ws.portal(path, ("token" -> token) +: params, post = true)

  /**
   * Only a reply whose `success` is exactly true passes. A missing, false or non-boolean flag
   * throws inside the caller's `map`.
   */
  private def succeeded(json: JsValue): Done =
    if ((json \ "success").asOpt[Boolean].contains(true)) Done else throw PortalException(s"The portal refused the operation: $json")

  private def createService(owner: String, parameters: JsObject, tags: Seq[String], isView: Boolean,
                            typeKeyword: Option[String] = None)(implicit token: String): Future[String] =
    // Tags are joined with commas, so Seq("a","b") is sent as "a,b". `typeKeywords` is sent only
    // when one is given, and a reply without `serviceItemId` throws.
    post(s"content/users/$owner/createService", Seq("createParameters" -> parameters.toString, "outputType" -> "featureService",
      "isView" -> isView.toString, "tags" -> tags.mkString(",")) ++ typeKeyword.map("typeKeywords" -> _): _*)
      .map(json => (json \ "serviceItemId").asOpt[String].getOrElse(throw PortalException(s"No service was created: $json")))

  /** Adds the workflow item; returns its id. */
  def createWorkflowItem(owner: String, title: String, description: Option[String], tags: Seq[String])
                        (implicit token: String): Future[String] =
    // `description` is sent only when it is present, and the reply's `id` is the new item's id.
    post(s"content/users/$owner/addItem", Seq("title" -> title, "type" -> workflowItemType, "tags" -> tags.mkString(",")) ++
      description.map("description" -> _): _*)
      .map(json => (json \ "id").asOpt[String].getOrElse(throw PortalException(s"No item was added: $json")))

  def addRelationship(owner: String, originItemId: String, destinationItemId: String, relationshipType: RelationshipType)
                     (implicit token: String): Future[Done] =
    post(s"content/users/$owner/addRelationship", "originItemId" -> originItemId, "destinationItemId" -> destinationItemId,
      "relationshipType" -> relationshipType.entryName).map(succeeded)

  /** Creates the hosted feature service of the schema; returns its item id, or `None` when the portal refuses it. */
  def createSchema(owner: String, name: String, description: String, tags: Seq[String])
                  (implicit token: String): Future[Option[String]] =
    createService(owner, Json.obj("name" -> name, "serviceDescription" -> description,
      "capabilities" -> "Create,Delete,Query,Update,Editing"), tags, isView = false).map(Option(_)).recover {
      // Only a portal refusal becomes `None`; any other exception still fails the future.
      case e: PortalException =>
        logger.warn(s"Unable to create the schema service $name", e)
        None
    }

  /** Writes the ids of the item's resources into the workflow item's text. */
  def setWorkflowItemText(owner: String, itemId: String, schemaItemId: String, viewSchemaItemId: Option[String],
                          locationsViewItemId: Option[String], groupId: Option[String], cleanupTaskId: Option[String])
                         (implicit token: String): Future[Done] = {
    // Absent ids are dropped rather than written as null. For example, with only `schemaItemId`
    // and `groupId` given, the text has exactly those two keys.
    val text = JsObject(Seq("schemaItemId" -> Some(schemaItemId), "viewSchemaItemId" -> viewSchemaItemId,
      "locationsViewItemId" -> locationsViewItemId, "groupId" -> groupId, "cleanupTaskId" -> cleanupTaskId)
      .collect { case (k, Some(v)) => k -> JsString(v) })
    post(s"content/users/$owner/items/$itemId/update", "text" -> text.toString).map(succeeded)
  }

  /** Creates a hosted feature layer view service; returns its item id. A public view is shared with everyone. */
  def createViewService(owner: String, name: String, initialExtent: JsObject, spatialReference: JsObject, tags: Seq[String],
                        typeKeyword: Option[String] = None, publicView: Boolean = false)
                       (implicit token: String): Future[String] =
    for {
      itemId <- createService(owner, Json.obj("name" -> name, "initialExtent" -> initialExtent,
        "spatialReference" -> spatialReference, "capabilities" -> "Query"), tags, isView = true, typeKeyword)
      // Sharing starts only once the new id is known, and a failed share fails the whole call even
      // though the view already exists.
      _ <- if (publicView) share(owner, Seq(itemId), "everyone" -> "true") else Future.successful(Done)
    } yield itemId

  def shareWorkflowItem(owner: String, itemIds: Seq[String], groupId: String)(implicit token: String): Future[Done] =
    share(owner, itemIds, "groups" -> groupId)

  private def share(owner: String, itemIds: Seq[String], target: (String, String))(implicit token: String): Future[Done] =
    post(s"content/users/$owner/shareItems", "items" -> itemIds.mkString(","), target).map { json =>
      // An item counts as shared when its result has `success` true and `notSharedWith` is missing
      // or empty. A reply with no `results` counts as none shared.
      val shared = (json \ "results").asOpt[Seq[JsObject]].getOrElse(Nil)
        .filter(r => (r \ "success").asOpt[Boolean].contains(true) && (r \ "notSharedWith").asOpt[Seq[String]].forall(_.isEmpty))
      // This compares counts, not ids. For example, sharing two items where one result fails gives
      // 1 against 2 and throws.
      if (shared.length != itemIds.length) throw PortalException(s"Unable to share items: $json")
      Done
    }

  /** Protects the item from deletion. */
  def protectItem(owner: String, itemId: String)(implicit token: String): Future[Done] =
    post(s"content/users/$owner/items/$itemId/protect").map(succeeded)
}
