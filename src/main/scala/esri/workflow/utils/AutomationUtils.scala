/*
 * Validates, reads, exports, imports, adds, updates and deletes job-template automations of two
 * kinds: scheduled ones, whose schedule lives in a task in the task scheduler, and webhooks, whose
 * settings are stored as details in the config database. Scheduled adds and imports go through
 * addAutomationDetailsInternal, which creates tasks first, disables tasks of automations that are
 * not enabled, writes the table rows, and then deletes tasks whose row failed to write. Reads take
 * a scheduled automation's details from its task and fall back to the stored details. Deletes
 * remove scheduler tasks before table rows and clear webhook cache entries. Most per-item failures
 * are logged to both the Play logger and LogWriter and turned into a failed result rather than a
 * failed future.
 */
package esri.workflow.utils

import esri.workflow.WorkflowConstants.ConfigurationFileSettings
import esri.workflow.da.ConfigDB
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.exceptions.{ErrorName, InvalidArgumentException, PortalTaskLimitException, WorkflowNotLicensedException}
import esri.workflow.models.da.{DataStoreAutomation, DataStoreAutomationDetails}
import esri.workflow.models.portal.User
import esri.workflow.models.rest._
import esri.workflow.models.{LogWriter, TaskScheduler}
import esri.workflow.utils.FutureHelpers.seqFutures
import esri.workflow.utils.JsonHelpers._
import org.apache.pekko.Done
import play.api.Configuration
import play.api.cache.AsyncCacheApi
import play.api.libs.json.Json

import javax.inject.Inject
import scala.concurrent.{ExecutionContext, Future}

/**
 * Automation helper functions
 */
class AutomationUtils @Inject()(configDB: ConfigDB,
                                taskScheduler: TaskScheduler,
                                stringUtils: WMXStringUtils,
                                config: Configuration,
                                cacheApi: AsyncCacheApi,
                                logWriter: LogWriter)
                               (implicit executionContext: ExecutionContext) {
  private val logger = play.api.Logger(this.getClass)

  /**
   * Read once, on first use; a missing setting counts as false, so by default every webhook must
   * carry an enabled header secret.
   */
  private lazy val allowUnsecureWebhooks = config.getOptional[Boolean](ConfigurationFileSettings.allowUnsecureWebhooks).getOrElse(false)

  /**
   * Returns nothing and throws InvalidArgumentException on the first broken rule. isBlank also
   * rejects details made only of whitespace. Scheduled details are only checked to be JSON, not
   * checked against the schedule shape.
   */
  def verifyAutomationDetails(details: String, automationType: AutomationType): Unit = {
    if (details.isBlank) {
      throw InvalidArgumentException.fromName(ErrorName.AutomationDetailsEmpty)
    }
    automationType match {
      case AutomationType.Scheduled =>
        try {
          // The parsed value is discarded; only the parse matters here.
          Json.parse(details)
        } catch {
          case _: Exception =>
            throw InvalidArgumentException.fromName(ErrorName.AutomationDetailsInvalidJson)
        }
      case AutomationType.Webhook =>
        val webhookDetails = Json.parse(details).validate[Webhook].handleJsError[Webhook]

        // Example: with the setting false, a webhook with no headerSecret, or with one whose
        // isEnabled is false, is rejected.
        if (!allowUnsecureWebhooks && !webhookDetails.headerSecret.exists(_.isEnabled)) {
          throw InvalidArgumentException.fromName(ErrorName.WebhooksUnsecureSettingDisabled)
        }

        // HMAC security needs a signature format to sign against.
        if (webhookDetails.headerSecurityType.exists(p => p == WebhookHeaderSecurityType.HMAC) &&
          webhookDetails.headerSignatureFormat.isEmpty) {
          throw InvalidArgumentException.fromName(ErrorName.WebhooksMissingSignatureFormat)
        }

        // The reverse also holds: a signature format without a security type is rejected.
        if (webhookDetails.headerSignatureFormat.isDefined && webhookDetails.headerSecurityType.isEmpty) {
          throw InvalidArgumentException.fromName(ErrorName.WebhooksMissingHeaderSecurityType)
        }
    }
  }

  /**
   * An empty id list returns an empty result without querying the database. Each automation is
   * resolved with isExport = true. A failure is logged and becomes (false, None), so that
   * automation is left out of the export instead of failing it. The enabled flag comes from the
   * task scheduler for scheduled automations and is true otherwise.
   */
  def exportAutomationDetails(jobTemplateIds: Seq[String], ctx: RequestContext): Future[Seq[DataStoreAutomationDetails]] = {
    for {
      automations <- if (jobTemplateIds.isEmpty) Future.successful(Seq()) else configDB.getJobTemplateAutomations(jobTemplateIds, ctx)
      exportedAutomations <- seqFutures(automations) { automation =>
        getAutomationDetails(automation, isExport = true, ctx).map {
          case (enabled, details) => (enabled, Some(details))
        }.recover {
          case e: Throwable =>
            val msg = s"Unable to export automation details for '${automation.automationName}'"
            logger.warn(msg, e)
            logWriter.logWarn(msg, e)(RequestContext.ctxToCtxUnknownSchema(ctx))
            (false, None)
        }.map { case (enabled, maybeDetailsString) =>
          maybeDetailsString.map { details =>
            DataStoreAutomationDetails(automation.automationId,
              automation.automationName,
              automation.automationType,
              automation.jobTemplateId,
              automation.associatedId,
              automation.createdBy,
              Some(details),
              enabled)
          }
        }
      }
    } yield {
      // Drops the automations whose details could not be resolved.
      exportedAutomations.flatten
    }
  }

  /**
   * Looks up one automation and resolves its details with isExport = false. Unlike the export
   * path, errors from the lookup or from the scheduler are not recovered and fail the returned
   * future.
   */
  def getAutomationDetails(jobTemplateId: String, automationId: String, ctx: RequestContext): Future[AutomationDetails] = {
    for {
      automation <- configDB.getJobTemplateAutomationById(jobTemplateId, automationId, ctx)
      (enabled, detailsString) <- getAutomationDetails(automation, false, ctx)
    } yield {
      AutomationDetails(
        automation.automationId,
        automation.automationName,
        automation.automationType,
        automation.createdBy,
        enabled,
        detailsString
      )
    }
  }

  /**
   * Only a Scheduled automation that has both createdBy and associatedId is resolved through the
   * task scheduler, with export and get as separate scheduler calls. Every other case, webhooks
   * included, yields enabled = true and the stored details. If neither a schedule nor stored
   * details exist, the throw inside yield fails the future.
   */
  private def getAutomationDetails(automation: DataStoreAutomation, isExport: Boolean, ctx: RequestContext): Future[(Boolean, String)] = {
    for {
      (enabled, maybeScheduleString) <- (automation.automationType, automation.createdBy, automation.associatedId) match {
        case (AutomationType.Scheduled, Some(createdBy), Some(associatedId)) =>
          if (isExport) {
            taskScheduler.exportAutomationScheduleTask(createdBy, associatedId, ctx).map {
              case (enabled, taskSchedule) => (enabled, Some(taskSchedule))
            }
          } else {
            taskScheduler.getAutomationScheduleTask(createdBy, associatedId, ctx).map {
              case (enabled, taskSchedule) => (enabled, Some(taskSchedule))
            }
          }
        case _ =>
          // The two arguments are auto-tupled into (true, None).
          Future.successful(true, None)
      }
    } yield {
      // A schedule from the scheduler wins over any stored details and is returned as its JSON
      // string.
      val detailsString = maybeScheduleString.map {
        taskSchedule =>
          val schedule = Json.toJson(taskSchedule)
          logger.trace(s"ScheduleString : ${schedule.toString()}")
          schedule.toString()
      }.getOrElse {
        automation.details.getOrElse(
          throw new InvalidArgumentException("No schedule or details found for automation")
        )
      }

      (enabled, detailsString)
    }
  }

  /**
   * Every add must be Scheduled; otherwise the method throws before any future is created. The
   * result has one entry per add, in input order: Some(new automation id) when both the task and
   * the table row were created, else None.
   */
  def addSchedules(jobTemplateId: String,
                   adds: Seq[AutomationAdd],
                   currentUser: String,
                   ctx: RequestContext): Future[Seq[Option[String]]] = {

    if (adds.exists(_.automationType != AutomationType.Scheduled)) {
      throw InvalidArgumentException.fromName(ErrorName.AutomationTypeNotSupported)
    }

    val addList = adds.map { item =>
      // Details that do not read as an AutomationSchedule, or that fail
      // AutomationSchedule.validate, become None. Such an add gets no task and ends up as None in
      // the result. Malformed JSON makes Json.parse throw.
      val maybeSchedule = Json.parse(item.details).asOpt[AutomationSchedule]
        .filter(schedule => AutomationSchedule.validate(schedule).isRight)

      (item, maybeSchedule)
    }

    val dsDetails = addList.map {
      case (add, schedule) =>
        // Each add gets a fresh id and is owned by currentUser; associatedId stays None until a
        // task exists.
        val ds = DataStoreAutomationDetails(stringUtils.uniqueId(),
          add.automationName,
          add.automationType,
          jobTemplateId,
          None,
          Some(currentUser),
          Some(add.details),
          add.enabled)

        (ds, schedule)
    }

    for {
      (success, _) <- addAutomationDetailsInternal(dsDetails, ctx = ctx)
    } yield {
      // Only the success list is used. Example: adds A and B where B's schedule is invalid gives
      // [Some(idA), None] when A's task and row both succeed.
      val successIds = success.map(_.automationId).toSet

      dsDetails.map { case (ds, _) =>
        if (successIds.contains(ds.automationId)) {
          Some(ds.automationId)
        } else {
          None
        }
      }
    }
  }

  /**
   * Every add must be Webhook or the method throws. No task is created; rows are written straight
   * to the table with no createdBy and no associatedId. Returns the ids of the rows that were
   * written.
   */
  def addWebhooks(jobTemplateId: String,
                  adds: Seq[AutomationAdd],
                  ctx: RequestContext): Future[Seq[String]] = {

    if (adds.exists(_.automationType != AutomationType.Webhook)) {
      throw InvalidArgumentException.fromName(ErrorName.AutomationTypeNotSupported)
    }

    // set defaults by round-tripping the details through the Webhook format
    val newAdds = adds.map { item =>
      // Parsing into Webhook and writing it back stores the details with the format's defaults
      // filled in.
      val newDetails = Json.parse(item.details).validate[Webhook].handleJsError[Webhook]
      item.copy(details = Json.stringify(Json.toJson(newDetails)))
    }

    // AutomationType.Webhook only
    val dsAutomations = newAdds.map(x =>
      DataStoreAutomation(
        stringUtils.uniqueId(),
        x.automationName,
        x.automationType,
        jobTemplateId,
        None,
        None,
        Some(x.details)
      )
    )
    val dsAutomationsIds = dsAutomations.map(_.automationId)

    logger.trace(s"Adding webhooks automations for job template $jobTemplateId: $dsAutomationsIds")
    for {
      addFailures <- if (dsAutomations.nonEmpty) {
        // The database result is mapped to the ids that failed to write. If the whole call fails,
        // every id counts as failed, so the method returns an empty list.
        configDB.addJobTemplateAutomations(dsAutomations, ctx).map(_.map(_.automationId)).recover {
          case e: Throwable =>
            val msg = s"Failed to add the following webhook automations for job template $jobTemplateId: ${dsAutomationsIds.mkString(", ")}"
            logger.warn(msg, e)
            logWriter.logWarn(msg, e)(RequestContext.ctxToCtxUnknownSchema(ctx))
            dsAutomationsIds
        }
      } else Future.successful(Seq())
    } yield {
      if (addFailures.isEmpty) {
        dsAutomationsIds
      } else { // add ones that succeeded table writes
        dsAutomationsIds.filterNot(addFailures.contains)
      }
    }
  }

  /**
   * Returns the table update result; an empty change map returns true without touching the
   * database.
   */
  def updateWebhooks(jobTemplateId: String,
                     changes: Map[String, AutomationUpdate],
                     ctx: RequestContext): Future[Boolean] = {

    if (changes.nonEmpty) {
      logger.trace(s"Updating job template $jobTemplateId webhook automations: ${changes.keys.mkString(",")}")
      for {
        // A failed update is logged and becomes false, and the cache clearing below still runs.
        tableUpdateSuccess <- configDB.updateJobTemplateAutomations(jobTemplateId, changes, ctx).recover {
          case e: Throwable =>
            val msg = s"Failed to update the following webhook automations for job template $jobTemplateId: ${changes.keys.mkString(",")}"
            logger.warn(msg, e)
            logWriter.logWarn(msg, e)(RequestContext.ctxToCtxUnknownSchema(ctx))
            false
        }
        // Clears the cached webhook for each changed id after the table update, whatever its
        // outcome. A cache removal failure is logged and otherwise ignored.
        _ <- seqFutures(changes) { change =>
          cacheApi.remove(Webhook.getWebhookCacheKey(ctx.itemId, jobTemplateId, change._1)).recover {
            case e: Throwable =>
              val msg = s"Unable to clear cache for web hook automation ${change._1}"
              logger.warn(msg, e)
              logWriter.logWarn(msg, e)(RequestContext.ctxToCtxUnknownSchema(ctx))
          }
        }
      } yield {
        tableUpdateSuccess
      }
    } else {
      Future.successful(true)
    }
  }

  /**
   * Returns (imported, failed) as given by addAutomationDetailsInternal with isImport = true.
   * Every item must have details; one without them throws before any work starts, and malformed
   * JSON makes Json.parse throw.
   */
  def importAutomationDetails(automations: Seq[DataStoreAutomationDetails],
                              currentUser: User,
                              ctx: RequestContext): Future[(Seq[DataStoreAutomationDetails], Seq[DataStoreAutomationDetails])] = {
    val (scheduledList, nonScheduledList) = automations.map { item =>

      val details = item.details.getOrElse(
        throw InvalidArgumentException.fromName(ErrorName.AutomationScheduleInvalid, Some(Seq(item.automationName)))
      )

      // Only a scheduled automation's details are a schedule.
      val maybeSchedule = Json.parse(details).asOpt[AutomationSchedule]
      // A scheduled item with an unreadable schedule is only logged here; it still goes on with
      // None and lands in the failed list.
      if (maybeSchedule.isEmpty && item.automationType == AutomationType.Scheduled) {
        val msg = s"Unable to parse automation schedule json ${details}"
        logger.warn(msg)
        logWriter.logWarn(msg)(RequestContext.ctxToCtxUnknownSchema(ctx))
      }

      (item, maybeSchedule)
    }.partition(_._1.automationType == AutomationType.Scheduled)

    // Scheduled items are reassigned to the importing user, who then owns their tasks;
    // non-scheduled items keep their own createdBy and are written as they are.
    addAutomationDetailsInternal(
      scheduledList.map { case (item, schedule) =>
        (item.copy(createdBy = Some(currentUser.username)), schedule)
      },
      nonScheduledList.map(_._1),
      isImport = true,
      ctx
    )
  }

  /**
   * Returns (written, failed) as lists of the input items, so returned scheduled items keep their
   * details and lack the new task id. Scheduled items must carry createdBy. Order matters: task
   * creation, disabling, the table write, then cleanup of tasks whose row failed.
   */
  private def addAutomationDetailsInternal(scheduledList: Seq[(DataStoreAutomationDetails, Option[AutomationSchedule])],
                                           nonScheduledList: Seq[DataStoreAutomationDetails] = Nil,
                                           isImport: Boolean = false,
                                           ctx: RequestContext): Future[(Seq[DataStoreAutomationDetails], Seq[DataStoreAutomationDetails])] = {
    logger.trace(s"Creating tasks for scheduledList=$scheduledList, nonScheduledList=$nonScheduledList")

    for {
      // Add tasks
      addResults <- seqFutures(scheduledList) {
        case (item, maybeSchedule) =>
          // Without a valid schedule no task is created, and the item counts as a failure.
          if (maybeSchedule.isEmpty) {
            Future.successful(item, None)
          } else {
            // The schedule is known to be present here, so this getOrElse cannot throw.
            val schedule = maybeSchedule.getOrElse(
              throw InvalidArgumentException.fromName(ErrorName.AutomationScheduleInvalid, Some(Seq(item.automationName)))
            )
            val username = item.createdBy.getOrElse(
              throw InvalidArgumentException.fromName(ErrorName.AutomationScheduleInvalid, Some(Seq(item.automationName)))
            )
            val jobTemplateId = item.jobTemplateId
            logger.trace(s"Scheduling task username=$username, jobTemplateId=$jobTemplateId, schedule=$schedule")

            // The import path recovers every error. The normal path rethrows licence and portal
            // task-limit errors, which fail the whole call, while other errors only mark the item
            // as failed.
            if (isImport) {
              taskScheduler.importJobCreationSchedule(username, jobTemplateId, schedule, ctx)
                .map(taskId => (item, Some(taskId)))
                .recover {
                  case e: Throwable =>
                    val msg = s"Failed to add task ${item.automationName} for job template $jobTemplateId"
                    logger.warn(msg, e)
                    logWriter.logWarn(msg, e)(RequestContext.ctxToCtxUnknownSchema(ctx))
                    (item, None)
                }
            } else {
              taskScheduler.scheduleJobCreationTask(username, jobTemplateId, schedule, ctx)
                .map(taskId => (item, Some(taskId)))
                .recover {
                  case e: WorkflowNotLicensedException => throw e
                  case e: PortalTaskLimitException => throw e
                  case e: Throwable =>
                    val msg = s"Failed to add task ${item.automationName} for job template $jobTemplateId"
                    logger.warn(msg, e)
                    logWriter.logWarn(msg, e)(RequestContext.ctxToCtxUnknownSchema(ctx))
                    (item, None)
                }
            }
          }
      }
      // Split results and disable tasks of automations that are not enabled
      (addSuccess, addFailure) = {
        // A defined task id means the task was created.
        val (success, failure) = addResults.partition(_._2.isDefined)
        logger.trace(s"addSuccess=$success, addFailure=$failure")
        (success, failure)
      }
      // Logs whether nothing or only part of the scheduled list got a task.
      _ = if (addSuccess.isEmpty && scheduledList.nonEmpty) {
        val msg = "Unable to add any scheduled automations"
        logger.warn(msg)
        logWriter.logWarn(msg)(RequestContext.ctxToCtxUnknownSchema(ctx))
      } else if (addFailure.nonEmpty) {
        val msg = s"Unable to add scheduled automations ${addFailure.map(_._1.automationName).mkString(", ")}"
        logger.warn(msg)
        logWriter.logWarn(msg)(RequestContext.ctxToCtxUnknownSchema(ctx))
      }
      // Tasks are created enabled, so those whose automation is not enabled are switched off
      // afterwards.
      disabledTasks = addSuccess.filterNot(_._1.enabled)
      // Pairs each task id with its item. A failure to disable is logged and ignored, and that
      // task stays enabled.
      _ <- seqFutures(disabledTasks.flatMap(t => t._2.map(_ -> t._1))) { task =>
        val taskId = task._1
        val username = task._2.createdBy.getOrElse(
          throw InvalidArgumentException.fromName(ErrorName.AutomationScheduleInvalid, Some(Seq(task._2.automationName)))
        )
        logger.trace(s"Disabling task $taskId")
        taskScheduler.updateTaskState(username, taskId, enabled = false, ctx).map(_ => (task, true)).recover {
          case e: Throwable =>
            val msg = s"Failed to update task ${task._2.automationName} to disabled state"
            logger.warn(msg, e)
            logWriter.logWarn(msg, e)(RequestContext.ctxToCtxUnknownSchema(ctx))
            (task, false)
        }
      }
      // Update automation table
      dsAutomations = {
        // Scheduled rows store the new task id as associatedId and drop their details, since the
        // schedule now lives in the scheduler. Items whose task failed are not written.
        val dsAutomations = nonScheduledList ++
          addSuccess.flatMap { case (item, maybeTaskId) =>
            maybeTaskId.map(task =>
              item.copy(associatedId = Some(task), details = None)
            )
          }
        logger.trace(s"Updating automation table with $dsAutomations")
        dsAutomations
      }
      failures <- if (dsAutomations.nonEmpty) {
        // A write that fails as a whole counts every row as failed, so the new tasks are removed below.
        val rows = dsAutomations.map(_.asDataStoreAutomation)
        // The call's result is treated as the rows that failed to write.
        configDB.addJobTemplateAutomations(rows, ctx).recover { case _ => rows }
      } else {
        Future.successful(Seq())
      }
      // Delete tasks that failed to write task to automation table
      _ <- seqFutures(failures.filter(_.automationType == AutomationType.Scheduled)) { failed =>
        val msg = s"Failed to write task to automation table, attempting to remove task: ${failed.automationName}"
        logger.warn(msg)
        logWriter.logWarn(msg)(RequestContext.ctxToCtxUnknownSchema(ctx))
        val username = failed.createdBy.getOrElse(
          throw InvalidArgumentException.fromName(ErrorName.AutomationScheduleInvalid, Some(Seq(failed.automationName)))
        )
        // A task that cannot be deleted is logged and treated as done, so the cleanup of the other
        // tasks continues.
        failed.associatedId.map { taskId =>
          taskScheduler.deleteTask(username, taskId, ctx).recover {
            case e: Throwable =>
              val msg = s"Failed to delete task ${failed.automationName}"
              logger.warn(msg, e)
              logWriter.logWarn(msg, e)(RequestContext.ctxToCtxUnknownSchema(ctx))
              Done
          }
        }.getOrElse {
          val msg = s"Automation ${failed.automationName} is missing associatedId or createdBy value, so it will not be removed from the task scheduler"
          logger.warn(msg)
          logWriter.logWarn(msg)(RequestContext.ctxToCtxUnknownSchema(ctx))
          Future.successful(Done)
        }
      }
    } yield {
      // A row is a success unless its id is among the write failures.
      val failureIds = failures.map(_.automationId)
      val (dsSuccess, dsFailed) = dsAutomations.partition(ds => !failureIds.contains(ds.automationId))
      val dsSuccessIds = dsSuccess.map(_.automationId)
      val dsFailedIds = dsFailed.map(_.automationId)

      // The failed list also holds automations whose task could not be created, so every input
      // lands in exactly one of the two lists.
      val automations = scheduledList.map(_._1) ++ nonScheduledList
      (
        automations.filter(s => dsSuccessIds.contains(s.automationId)),
        automations.filter(s => dsFailedIds.contains(s.automationId)) ++ addFailure.map(_._1)
      )
    }
  }

  /**
   * Both a task id and a creator are needed; without either, nothing is sent to the scheduler and
   * the result is false.
   */
  def deleteSchedule(automationId: String, maybeTaskId: Option[String], maybeCreatedBy: Option[String], currentUser: User,
                     ctx: RequestContext): Future[Boolean] = {
    (maybeTaskId, maybeCreatedBy) match {
      case (Some(taskId), Some(createdBy)) =>
        taskScheduler.deleteTask(createdBy, taskId, ctx).map(_ => true).recoverWith {
          case e: Throwable =>
            val msg = s"Failed to delete task for $automationId"
            logger.warn(msg, e)
            logWriter.logWarn(msg, e)(RequestContext.ctxToCtxUnknownSchema(ctx))
            // Only the creator probes whether the task still exists. If the probe succeeds, the
            // task is still there and the result is false. If the probe fails, the task counts as
            // already gone and the result is true.
            if (currentUser.usernameEquals(createdBy)) {
              logger.debug("Task failed to delete, checking if it still exists...")
              taskScheduler.exportAutomationScheduleTask(createdBy, taskId, ctx).map { _ =>
                false
              }.recover {
                case _: Throwable =>
                  logger.trace("Task no longer exists, treat as successfully deleted")
                  true
              }
            } else { // current user is not the task creator
              Future.successful(false)
            }
        }
      case _ =>
        val msg = "Automation is missing associatedId or createdBy value, so it will not be removed from the task scheduler"
        logger.warn(msg)
        logWriter.logWarn(msg)(RequestContext.ctxToCtxUnknownSchema(ctx))
        Future.successful(false)
    }
  }

  /**
   * Delete schedule and webhooks
   *
   * @param jobTemplateId jobTemplateId
   * @param deletes       deletes
   * @param currentUser   currentUser
   * @param allowRecover  If true, if a child task fails to delete, continue to delete other items in list
   * @param ctx           ctx
   * @return Tuple(full success, partial success)
   */
  def deleteSchedulesAndWebhooks(jobTemplateId: String,
                                 deletes: Seq[(String, DataStoreAutomation)],
                                 currentUser: User,
                                 allowRecover: Boolean,
                                 ctx: RequestContext): Future[(Boolean, Boolean)] = {
    // seq of tuple (automationId, DataStoreAutomation)
    val (schedulesToDelete, webhooksToDelete) = deletes.partition(_._2.automationType == AutomationType.Scheduled)

    // Schedules are deleted from the scheduler first, and only the ones that succeeded, plus all
    // webhooks, are removed from the table, so a schedule whose task survives keeps its row.
    for {
      // Delete schedules from task scheduler
      deleteScheduleResults <- seqFutures(schedulesToDelete) { taskInfo => // taskInfo is (automationId, DataStoreAutomation)
        // deleteSchedule already turns scheduler errors into false, so this handler only sees
        // errors that escape it. With allowRecover false, such an error fails the whole future
        // before any table row is deleted.
        deleteSchedule(taskInfo._1, taskInfo._2.associatedId, taskInfo._2.createdBy, currentUser, ctx)
          .map(result => taskInfo._1 -> result)
          .recover {
            case e: Throwable =>
              val msg = s"Failed to delete scheduled task ${taskInfo._1}"
              logger.warn(msg, e)
              logWriter.logWarn(msg, e)(RequestContext.ctxToCtxUnknownSchema(ctx))
              if (allowRecover) {
                taskInfo._1 -> false
              } else {
                throw e
              }
          }
      }

      // Delete automations from table
      (deleteScheduleSuccess, deleteScheduleFailed) = deleteScheduleResults.partition(_._2)
      // Holds the ids whose table rows are to be deleted: the schedules whose task was removed,
      // plus every webhook.
      automationIdsToDelete = (deleteScheduleSuccess ++ webhooksToDelete).map(_._1)
      _ = logger.trace(s"Deleting ${automationIdsToDelete.size} automations: $automationIdsToDelete")
      // With nothing to delete, the table step counts as successful.
      updateTable <- if (automationIdsToDelete.nonEmpty) {
        // A failed table delete is logged and becomes false instead of failing the future.
        configDB.deleteJobTemplateAutomations(jobTemplateId, automationIdsToDelete, ctx).recover {
          case e: Throwable =>
            val msg = "Error deleting entries from automation table"
            logger.error(msg, e)
            logWriter.logError(msg, e)(RequestContext.ctxToCtxUnknownSchema(ctx))
            false
        }
      } else {
        Future.successful(true)
      }
    } yield {
      // clear webhook cache entries
      automationIdsToDelete.map { automationId =>
        // Removes the cache key of every deleted id, schedules included, even when the table
        // delete failed. These removals are not awaited, and their results are ignored.
        cacheApi.remove(Webhook.getWebhookCacheKey(ctx.itemId, jobTemplateId, automationId))
      }
      if (deleteScheduleSuccess.isEmpty && schedulesToDelete.nonEmpty) {
        logger.error("Unable to delete any schedules.")
        logWriter.logError("Unable to delete any schedules.")(RequestContext.ctxToCtxUnknownSchema(ctx))
      }
      if (deleteScheduleSuccess.nonEmpty && deleteScheduleFailed.nonEmpty && schedulesToDelete.nonEmpty) {
        logger.error("Unable to delete all schedules.")
        logWriter.logError("Unable to delete all schedules.")(RequestContext.ctxToCtxUnknownSchema(ctx))
      }
      if (!updateTable) {
        // The message lists every requested id, including schedules whose table row was never
        // attempted.
        val msg = s"Unable to delete automation Ids from table: ${deletes.map(_._1).mkString(", ")}"
        logger.error(msg)
        logWriter.logError(msg)(RequestContext.ctxToCtxUnknownSchema(ctx))
      }

      // Full success means no schedule failed to delete and the table delete succeeded; the first
      // clause adds nothing beyond deleteScheduleFailed.isEmpty.
      val success = (schedulesToDelete.isEmpty || deleteScheduleSuccess.nonEmpty) && deleteScheduleFailed.isEmpty && updateTable
      // Example: webhook W plus schedules S1 (deleted) and S2 (failed) delete [S1, W], 2 of 3 ids;
      // with the table delete succeeding, this gives success false and partial true. If every
      // schedule fails and there are no webhooks, both are false.
      val partialSuccess = (if (schedulesToDelete.nonEmpty) {
        deleteScheduleSuccess.nonEmpty && deleteScheduleFailed.nonEmpty
      } else {
        false
      }) || automationIdsToDelete.nonEmpty && automationIdsToDelete.size < deletes.size && updateTable

      (success, partialSuccess)
    }
  }
}
