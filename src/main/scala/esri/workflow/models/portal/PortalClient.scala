package esri.workflow.models.portal

import esri.workflow.utils.arcgisClient.ArcGISClient

import javax.inject.{Inject, Singleton}
import scala.concurrent.{ExecutionContext, Future}

/** The portal's own resources (`portals/self`). */
@Singleton
class PortalClient @Inject()(ws: ArcGISClient)(implicit ec: ExecutionContext) {

  /** The org's subscription; a portal without one (no `subscriptionInfo`) gives an empty state. */
  def getSubscriptionInfo(implicit token: String): Future[PortalSubscriptionInfo] =
    ws.portal("portals/self", Seq("token" -> token))
      .map(json => (json \ "subscriptionInfo").asOpt[PortalSubscriptionInfo].getOrElse(PortalSubscriptionInfo(Nil, "")))
}
