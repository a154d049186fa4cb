package esri.workflow.models.steps

import esri.workflow.actors.NotificationActor.SendNotification
import esri.workflow.actors.{CommentUpdatedNotificationMessage, MessageType, Notification}
import esri.workflow.models.ActivityManager
import esri.workflow.models.rest.JobComment
import esri.workflow.utils.{WMXStringUtils, ZonedDateTimeFactory}
import org.apache.pekko.actor.ActorRef

import scala.util.{Failure, Success}

/**
 * Comments a user gives with a step's answer: built, stored through the activity manager and
 * announced to the workflow item's clients.
 */
trait StepComments { this: StepActor =>

  protected val notificationEngineActor: ActorRef
  protected val activityManager: ActivityManager
  protected val stringUtils: WMXStringUtils
  protected val currentTimeFactory: ZonedDateTimeFactory

  /** The comment to keep: the non-blank text, when the step allows or requires comments. */
  protected def getComment(comment: Option[String], canComment: Option[Boolean], commentRequired: Option[Boolean],
                           sei: StepExecutionInfo): Option[JobComment] =
    comment.map(_.trim)
      .filter(c => c.nonEmpty && (canComment.contains(true) || commentRequired.contains(true)))
      .map(c => JobComment(stringUtils.uniqueId(), sei.jobId, c, Some(sei.orgInfo.user.username), Some(currentTimeFactory.now())))

  /** Starts storing the comment and returns its id at once; a failed store is logged. */
  protected def saveComment(comment: Option[JobComment], sei: StepExecutionInfo): Option[String] =
    comment.map { c =>
      val ctx = sei.asContext
      activityManager.addComment(c)(ctx).onComplete {
        case Success(_) =>
          notificationEngineActor ! SendNotification(ctx.itemId,
            Notification(MessageType.JobCommentUpdated, CommentUpdatedNotificationMessage(c.jobId, Some(Seq(c)))))
        case Failure(e) =>
          val msg = s"Unable to save comment on job ${c.jobId}"
          logger.error(msg, e)
          logWriter.logError(msg, e, sei.asLogDetails)(ctx)
      }(context.dispatcher)
      c.commentId
    }
}
