/*
 * Answers JobChecker status queries by passing the job URL and request context to the injected
 * feature layer client's async job status check, returning its Future unchanged.
 */
package esri.workflow.da

import javax.inject.Inject

import esri.workflow.actors.{JobChecker, JobStatus}
import esri.workflow.da.featureLayer.{ FeatureLayerFactory, RequestContext }
import esri.workflow.models.LogWriter

import scala.concurrent.Future

class FeatureLayerJobChecker @Inject()(client: FeatureLayerFactory, override val logWriter: LogWriter)
  extends JobChecker {
  protected val logger = play.api.Logger(getClass)

  override def getJobStatus(url: String, ctx: RequestContext): Future[JobStatus] =
    client.checkAsyncJobStatus(url)(ctx)
}
