package esri.workflow.models

import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.models.rest.AutomationSchedule
import esri.workflow.utils.arcgisClient.ArcGISClient
import org.apache.pekko.Done

import javax.inject.{Inject, Singleton}
import scala.concurrent.{ExecutionContext, Future}

/** Portal scheduled tasks of a user: job-creation schedules of automations and the workflow item's cleanup task. */
@Singleton
class TaskScheduler @Inject()(ws: ArcGISClient)(implicit ec: ExecutionContext) {

  /** (enabled, schedule) of a task, in the portable form written to an export. */
  def exportAutomationScheduleTask(username: String, taskId: String, ctx: RequestContext): Future[(Boolean, AutomationSchedule)] = ???

  /** (enabled, schedule) of a task. */
  def getAutomationScheduleTask(username: String, taskId: String, ctx: RequestContext): Future[(Boolean, AutomationSchedule)] = ???

  /** Creates the job-creation task of an imported schedule; returns the task id. */
  def importJobCreationSchedule(username: String, jobTemplateId: String, schedule: AutomationSchedule, ctx: RequestContext): Future[String] = ???

  /** Creates a job-creation task; returns the task id. Fails with `WorkflowNotLicensedException` or `PortalTaskLimitException`. */
  def scheduleJobCreationTask(username: String, jobTemplateId: String, schedule: AutomationSchedule, ctx: RequestContext): Future[String] = ???

  def updateTaskState(username: String, taskId: String, enabled: Boolean, ctx: RequestContext): Future[Done] = ???

  def deleteTask(username: String, taskId: String, ctx: RequestContext): Future[Done] = ???

  /** Creates the workflow item's cleanup task; returns the task id. */
  def scheduleCleanupTask(username: String, isOnline: Boolean)(implicit ctx: RequestContext): Future[String] = ???
}
