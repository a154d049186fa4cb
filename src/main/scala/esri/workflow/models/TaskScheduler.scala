/*
 * Creates, reads, toggles and deletes portal scheduled tasks through ArcGISClient.portal, sending
 * the request context's token with each call. Creating a task posts the item id, a JSON parameters
 * string and the schedule's cron fields, then takes the new task id from the reply. Reading a task
 * rebuilds the cron expression from the same five fields in the same order, so cronFields must
 * keep the expression's field order. Enable, disable and delete succeed only when the reply has
 * success true.
 */
package esri.workflow.models

import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.exceptions.{PortalException, PortalTaskLimitException, WorkflowNotLicensedException}
import esri.workflow.models.rest.AutomationSchedule
import esri.workflow.utils.arcgisClient.ArcGISClient
import org.apache.pekko.Done
import play.api.libs.json.{JsObject, JsValue, Json}

import javax.inject.{Inject, Singleton}
import scala.concurrent.{ExecutionContext, Future}

/**
 * Portal scheduled tasks of a user (`community/users/<user>/tasks`): job-creation schedules of automations and the
 * workflow item's cleanup task. A schedule's five-field cron expression maps to the task's `cronSchedule` fields.
 */
@Singleton
class TaskScheduler @Inject()(ws: ArcGISClient)(implicit ec: ExecutionContext) {
  private val taskType = "ExecuteWorkflow"
  private val cronFields = Seq("minute", "hour", "dayOfMonth", "month", "dayOfWeek")

  private def tasks(username: String) = s"community/users/$username/tasks"

  private def post(path: String, ctx: RequestContext, params: (String, String)*): Future[JsValue] =
    // The token is placed ahead of the caller's parameters, and every call made through this
    // helper is a POST.
    ws.portal(path, ("token" -> ctx.token) +: params, post = true)

  private def succeeded(json: JsValue): Done =
    // A reply with success false or no success field throws inside map, which fails the future
    // with the raw JSON in the message.
    if ((json \ "success").asOpt[Boolean].contains(true)) Done else throw PortalException(s"The portal refused the task operation: $json")

  private def createTask(username: String, title: String, parameters: JsObject, schedule: AutomationSchedule,
                         ctx: RequestContext): Future[String] = {
    // Trimming first avoids an empty leading field, and zip pairs fields by position and stops at
    // the shorter side. For example, "0 0 * *" sends only minute, hour, dayOfMonth and month, and
    // any field past the fifth is dropped.
    val cron = cronFields.zip(schedule.cronExpression.trim.split("\\s+"))
    // Start, end and maxOccurrences are sent only when set. A reply without an id fails the future
    // instead of returning a task id.
    post(s"${tasks(username)}/createTask", ctx, cron ++ Seq("title" -> title, "type" -> taskType, "itemId" -> ctx.itemId,
      "parameters" -> parameters.toString) ++ schedule.startAt.map("startDate" -> _.toString) ++
      schedule.endAt.map("endDate" -> _.toString) ++ schedule.maxOccurrences.map("maxOccurrences" -> _.toString): _*)
      .map(json => (json \ "id").asOpt[String].getOrElse(throw PortalException(s"No task was created: $json")))
  }

  private def jobCreationTask(username: String, jobTemplateId: String, schedule: AutomationSchedule, ctx: RequestContext) =
    createTask(username, s"Create job from template $jobTemplateId",
      Json.obj("action" -> "createJob", "jobTemplateId" -> jobTemplateId), schedule, ctx)

  /** (enabled, schedule) of a task, in the portable form written to an export: a start already past is dropped. */
  def exportAutomationScheduleTask(username: String, taskId: String, ctx: RequestContext): Future[(Boolean, AutomationSchedule)] =
    // For example, a startAt one hour ago becomes None, while a future startAt and any endAt are
    // kept unchanged.
    getAutomationScheduleTask(username, taskId, ctx).map { case (enabled, schedule) =>
      (enabled, schedule.copy(startAt = schedule.startAt.filter(_ > System.currentTimeMillis())))
    }

  /** (enabled, schedule) of a task. */
  def getAutomationScheduleTask(username: String, taskId: String, ctx: RequestContext): Future[(Boolean, AutomationSchedule)] =
    ws.portal(s"${tasks(username)}/$taskId", Seq("token" -> ctx.token)).map { task =>
      // A missing cron field fails the whole read. A missing active flag counts as enabled, and a
      // maxOccurrences of zero or less reads as unset.
      val cron = cronFields.map(f => (task \ "cronSchedule" \ f).asOpt[String]
        .getOrElse(throw PortalException(s"Task $taskId has no $f in its schedule")))
      ((task \ "active").asOpt[Boolean].getOrElse(true), AutomationSchedule(cron.mkString(" "), (task \ "startDate").asOpt[Long],
        (task \ "endDate").asOpt[Long], (task \ "maxOccurrences").asOpt[Int].filter(_ > 0)))
    }

  /** Creates the job-creation task of an imported schedule; returns the task id. */
  def importJobCreationSchedule(username: String, jobTemplateId: String, schedule: AutomationSchedule, ctx: RequestContext): Future[String] =
    jobCreationTask(username, jobTemplateId, schedule, ctx)

  /** Creates a job-creation task; returns the task id. Fails with `WorkflowNotLicensedException` or `PortalTaskLimitException`. */
  def scheduleJobCreationTask(username: String, jobTemplateId: String, schedule: AutomationSchedule, ctx: RequestContext): Future[String] =
    jobCreationTask(username, jobTemplateId, schedule, ctx).recover {
      // Failures are matched by a lowercase substring of the portal message. "limit" is tested
      // first, so a message naming both goes to the task limit case. Other PortalExceptions and
      // other failures pass through unchanged.
      case e: PortalException if e.getMessage.toLowerCase.contains("limit") => throw new PortalTaskLimitException(e.getMessage, e)
      case e: PortalException if e.getMessage.toLowerCase.contains("licens") => throw new WorkflowNotLicensedException(e.getMessage, e)
    }

  def updateTaskState(username: String, taskId: String, enabled: Boolean, ctx: RequestContext): Future[Done] =
    // The path ends in enable or disable, so enabled = false posts to .../tasks/<taskId>/disable.
    post(s"${tasks(username)}/$taskId/${if (enabled) "enable" else "disable"}", ctx).map(succeeded)

  def deleteTask(username: String, taskId: String, ctx: RequestContext): Future[Done] =
    post(s"${tasks(username)}/$taskId/delete", ctx).map(succeeded)

  /** Creates the workflow item's cleanup task, run daily at midnight; returns the task id. */
  def scheduleCleanupTask(username: String, isOnline: Boolean)(implicit ctx: RequestContext): Future[String] =
    // The cron "0 0 * * *" means minute 0 of hour 0 on every day. The other schedule fields take
    // AutomationSchedule's defaults.
    createTask(username, s"Clean up ${ctx.itemId}", Json.obj("action" -> "cleanup", "isOnline" -> isOnline),
      AutomationSchedule("0 0 * * *"), ctx)
}
