package esri.workflow.models.portal

import esri.workflow.utils.arcgisClient.ArcGISClient

import javax.inject.{Inject, Singleton}
import scala.concurrent.{ExecutionContext, Future}

/** The portal's own resources (`portals/self`). */
@Singleton
class PortalClient @Inject()(ws: ArcGISClient)(implicit ec: ExecutionContext) {

  def getSubscriptionInfo(implicit token: String): Future[PortalSubscriptionInfo] = ???
}
