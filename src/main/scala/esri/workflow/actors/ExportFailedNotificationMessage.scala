/*
 * Signals a failed export with a message code and its English text from an error-message bundle.
 * The companion's apply does the lookup, so callers pass only the code.
 */
package esri.workflow.actors

import java.util.{Locale, ResourceBundle}

import play.api.libs.json._

import scala.util.Try

object ExportFailedNotificationMessage {
  implicit val format: Format[ExportFailedNotificationMessage] = Json.format[ExportFailedNotificationMessage]
  private lazy val bundle = ResourceBundle.getBundle("esri.workflow.i18n.ExceptionErrorMessages", new Locale("en","US"))
  def apply(exportId:String,itemId:String,msgCode:String) = {
    // A code missing from the bundle becomes its own text, so msg is always set.
    val msg = Try(bundle.getString(msgCode)).getOrElse(msgCode)
    new ExportFailedNotificationMessage(exportId,itemId,msgCode,msg)
  }
}
case class ExportFailedNotificationMessage(exportId:String,itemId:String, msgCode:String, msg:String) extends NotificationMessage
