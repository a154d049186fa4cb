/*
 * Groups property entries under the table they belong to, with a derived JSON format for update
 * payloads.
 */
package esri.workflow.actors

import esri.workflow.models.rest.PropertyEntry
import play.api.libs.json.{Format, Json}

object ExtendedPropertyChanges { implicit val format: Format[ExtendedPropertyChanges] = Json.format[ExtendedPropertyChanges] }
case class ExtendedPropertyChanges(tableName:String, properties:Seq[PropertyEntry])
