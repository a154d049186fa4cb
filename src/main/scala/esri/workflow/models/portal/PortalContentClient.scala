/*
 * Reads one portal item by id with the given token and decodes it as `PortalItem`. A reply that
 * does not decode fails the future with `PortalException`.
 */
package esri.workflow.models.portal

import esri.workflow.exceptions.PortalException
import esri.workflow.utils.arcgisClient.ArcGISClient

import javax.inject.{Inject, Singleton}
import scala.concurrent.{ExecutionContext, Future}

/** Portal content: reads items. */
@Singleton
class PortalContentClient @Inject()(ws: ArcGISClient)(implicit ec: ExecutionContext) {

  def getItem(itemId: String, token: String): Future[PortalItem] =
    ws.portal(s"content/items/$itemId", Seq("token" -> token))
      .map(_.asOpt[PortalItem].getOrElse(throw PortalException(s"The portal returned no item $itemId")))
}
