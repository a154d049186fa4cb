package esri.workflow.models.portal

import esri.workflow.utils.arcgisClient.ArcGISClient
import org.apache.pekko.Done
import play.api.libs.json.JsObject

import javax.inject.{Inject, Singleton}
import scala.concurrent.{ExecutionContext, Future}

/** Portal content administration on behalf of the item owner: the workflow item, its services, relationships and sharing. */
@Singleton
class PortalAdminClient @Inject()(ws: ArcGISClient)(implicit ec: ExecutionContext) {

  /** Adds the workflow item; returns its id. */
  def createWorkflowItem(owner: String, title: String, description: Option[String], tags: Seq[String])
                        (implicit token: String): Future[String] = ???

  def addRelationship(owner: String, originItemId: String, destinationItemId: String, relationshipType: RelationshipType)
                     (implicit token: String): Future[Done] = ???

  /** Creates the hosted feature service of the schema; returns its item id, if created. */
  def createSchema(owner: String, name: String, description: String, tags: Seq[String])
                  (implicit token: String): Future[Option[String]] = ???

  /** Writes the ids of the item's resources into the workflow item's text. */
  def setWorkflowItemText(owner: String, itemId: String, schemaItemId: String, viewSchemaItemId: Option[String],
                          locationsViewItemId: Option[String], groupId: Option[String], cleanupTaskId: Option[String])
                         (implicit token: String): Future[Done] = ???

  /** Creates a hosted feature layer view service; returns its item id. */
  def createViewService(owner: String, name: String, initialExtent: JsObject, spatialReference: JsObject, tags: Seq[String],
                        typeKeyword: Option[String] = None, publicView: Boolean = false)
                       (implicit token: String): Future[String] = ???

  def shareWorkflowItem(owner: String, itemIds: Seq[String], groupId: String)(implicit token: String): Future[Done] = ???

  /** Protects the item from deletion. */
  def protectItem(owner: String, itemId: String)(implicit token: String): Future[Done] = ???
}
