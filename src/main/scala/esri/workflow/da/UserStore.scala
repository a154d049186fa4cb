package esri.workflow.da

import esri.workflow.models.portal.User
import esri.workflow.utils.arcgisClient.ArcGISClient

import javax.inject.{Inject, Singleton}
import scala.concurrent.{ExecutionContext, Future}

/**
 * Users and groups of the portal, as seen with the caller's token.
 */
@Singleton
class UserStore @Inject()(client: ArcGISClient)(implicit ec: ExecutionContext) {

  /** The token's user; `None` when the portal knows none. */
  def getCurrentUser(implicit token: String): Future[Option[User]] = ???

  /** Id of the group `title` owned by `owner`, created unless it exists; `None` when it cannot be made. */
  def createGroup(title: String, owner: String, description: Option[String], tags: Seq[String])
                 (implicit token: String): Future[Option[String]] = ???
}
