/*
 * Builds import-failure notifications by looking up English text for a message code, falling back
 * to the code itself, and gives them a Play JSON format.
 */
package esri.workflow.actors

import java.util.{Locale, ResourceBundle}

import play.api.libs.json._

import scala.util.Try

object ImportFailedNotificationMessage {
  implicit val format: Format[ImportFailedNotificationMessage] = Json.format[ImportFailedNotificationMessage]
  /**
   * Loaded only on first lookup, always with the en_US locale.
   */
  private lazy val bundle = ResourceBundle.getBundle("esri.workflow.i18n.ExceptionErrorMessages", new Locale("en","US"))
  /**
   * Same fallback as the export failure: an unknown msgCode becomes msg unchanged.
   */
  def apply(itemId:String,msgCode:String) = {
    // A failed bundle load also lands in this Try.
    val msg = Try(bundle.getString(msgCode)).getOrElse(msgCode)
    new ImportFailedNotificationMessage(itemId,msgCode,msg)
  }
}
case class ImportFailedNotificationMessage(itemId:String, msgCode:String, msg:String) extends NotificationMessage
