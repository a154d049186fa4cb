/*
 * Builds the notification that asks for input on an advanced assignment step and resolves its
 * display text from a message code. The companion's apply looks msgCode up in an English resource
 * bundle and falls back to the code itself, so callers never pass msg. The JSON format comes from
 * the macro and is then narrowed by dropExtra. The withHelp methods return copies with new help
 * fields.
 */
package esri.workflow.actors

import java.util.{Locale, ResourceBundle}

import esri.workflow.actors.StepInfoRequiredMessageHelpers._
import esri.workflow.models.steps._
import play.api.libs.json._

import scala.util.Try

object AdvancedAssignmentStepInfoRequiredNotificationMessage {
  /**
   * Lazy, so the bundle loads on the first apply call; the lookup runs inside Try, so a failed
   * load also falls back to the code.
   */
  private lazy val bundle = ResourceBundle.getBundle("esri.workflow.i18n.StepProgressMessages", new Locale("en","US"))
  /**
   * dropExtra keeps the derived reads but takes its writes from removeField on encodeHelpLink,
   * from the project's JSON helpers.
   */
  implicit val format: Format[AdvancedAssignmentStepInfoRequiredNotificationMessage] = Json.format[AdvancedAssignmentStepInfoRequiredNotificationMessage].dropExtra()
  
  def apply(jobId:String,
            stepId:String,
            msgCode:String,
            allowedActions:AllowedAction.AllowedActions = AllowedAction.ValueSet(),
            helpText:Option[String],
            helpLink:Option[String],
            encodeHelpLink:Option[Boolean],
            assignmentMethod: AssignmentMethod,
            userDefinedAssignmentOptions: Option[UserDefinedAssignmentOptions],
            userPrompt:Option[String],
            canComment:Option[Boolean],
            commentRequired:Option[Boolean]) = {
    // getString throws for an unknown key, and Try turns that into the fallback: for a msgCode
    // "XYZ" absent from the bundle, msg becomes "XYZ".
    val msg = Try(bundle.getString(msgCode)).getOrElse(msgCode)
    new AdvancedAssignmentStepInfoRequiredNotificationMessage(
      jobId,
      stepId,
      msgCode,
      msg,
      allowedActions,
      helpText,
      helpLink,
      encodeHelpLink,
      assignmentMethod,
      userDefinedAssignmentOptions,
      userPrompt,
      canComment,
      commentRequired
    )
  }
}
case class AdvancedAssignmentStepInfoRequiredNotificationMessage
  (jobId:String,
   stepId:String,
   msgCode:String,
   msg:String,
   allowedActions:AllowedAction.AllowedActions,
   helpText:Option[String],
   helpLink:Option[String],
   encodeHelpLink:Option[Boolean],
   assignmentMethod: AssignmentMethod,
   userDefinedAssignmentOptions: Option[UserDefinedAssignmentOptions],
   userPrompt:Option[String],
   canComment:Option[Boolean],
   commentRequired:Option[Boolean]
  ) extends StepInfoRequiredMessage {
  /**
   * The copy keeps every other field, so help text can change without redoing the message lookup.
   */
  override def withHelpText(newHelpText:Option[String]): StepInfoRequiredMessage = this.copy(helpText = newHelpText)
  override def withHelpLink(newHelpLink:Option[String]): StepInfoRequiredMessage = this.copy(helpLink = newHelpLink)
}
