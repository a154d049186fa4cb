package esri.workflow.models

import esri.workflow.da.JobsDB
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.models.rest.JobComment
import org.apache.pekko.Done

import javax.inject.{Inject, Singleton}
import scala.concurrent.Future

/** Records what happens on a job in the workflow item's job store. */
@Singleton
class ActivityManager @Inject()(jobsDB: JobsDB) {

  /** Stores a comment on its job. */
  def addComment(comment: JobComment)(implicit ctx: RequestContext): Future[Done] = jobsDB.addComment(comment)
}
