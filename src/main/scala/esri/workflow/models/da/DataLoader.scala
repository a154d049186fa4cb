package esri.workflow.models.da

import esri.workflow.da.featureLayer.RequestContext

import javax.inject.{Inject, Singleton}
import scala.concurrent.{ExecutionContext, Future}

/**
 * Loads the initial rows of a newly created workflow schema service.
 */
@Singleton
class DataLoader @Inject()()(implicit ec: ExecutionContext) {
  def loadData(implicit ctx: RequestContext): Future[Boolean] = ???
}
