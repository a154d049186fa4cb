package esri.workflow.models.steps

import esri.workflow.models.rest.AssignedType
import org.apache.pekko

import scala.concurrent.duration.FiniteDuration

case class AssignmentDetails(
  stepId: String,
  assignedTo: Option[String],
  assignmentType: AssignedType,
  forceGroupAssignment: Boolean,
)

/**
 * Binds these args to the given original sender, yielding the variant that carries both.
 */
trait CheckStatusMessageArgs[A] extends CheckStatusMessage:
  def withSender(originalSender: pekko.actor.ActorRef): CheckStatusMessageArgsWithSender[A]

trait CheckStatusMessageArgsWithSender[A] extends CheckStatusMessageWithSender:
  val args: A
  val waitDuration: FiniteDuration
