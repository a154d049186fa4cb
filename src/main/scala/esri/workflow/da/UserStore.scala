package esri.workflow.da

import esri.workflow.exceptions.PortalException
import esri.workflow.models.portal.User
import esri.workflow.utils.arcgisClient.ArcGISClient
import play.api.Logger
import play.api.libs.json.JsObject

import javax.inject.{Inject, Singleton}
import scala.concurrent.{ExecutionContext, Future}

/**
 * Users and groups of the portal, as seen with the caller's token.
 */
@Singleton
class UserStore @Inject()(client: ArcGISClient)(implicit ec: ExecutionContext) {
  private val logger = Logger(this.getClass)

  /** The token's user; `None` when the portal knows none (e.g. the token is invalid). */
  def getCurrentUser(implicit token: String): Future[Option[User]] =
    client.portal("community/self", Seq("token" -> token)).map(_.asOpt[User]).recover {
      case e: PortalException =>
        logger.warn("Unable to get the current user", e)
        None
    }

  /** Id of the group `title` owned by `owner`, created unless it exists; `None` when it cannot be made. */
  def createGroup(title: String, owner: String, description: Option[String], tags: Seq[String])
                 (implicit token: String): Future[Option[String]] =
    client.portal("community/self", Seq("token" -> token)).flatMap { self =>
      (self \ "groups").asOpt[Seq[JsObject]].getOrElse(Nil)
        .find(g => (g \ "title").asOpt[String].contains(title) && (g \ "owner").asOpt[String].contains(owner))
        .flatMap(g => (g \ "id").asOpt[String]) match {
        case Some(id) => Future.successful(Some(id))
        case None =>
          client.portal("community/createGroup", Seq("token" -> token, "title" -> title, "tags" -> tags.mkString(","),
            "access" -> "private") ++ description.map("description" -> _), post = true)
            .map(json => (json \ "group" \ "id").asOpt[String])
      }
    }.recover {
      case e: PortalException =>
        logger.warn(s"Unable to create group $title", e)
        None
    }
}
