/*
 * Reads a portal scheduled task description from JSON, using a macro-derived Play reader.
 */
package esri.workflow.models.portal

import play.api.libs.json.{Reads, Json}

/**
 * Backticks allow the reserved word type as a field, so it matches the JSON key type.
 */
case class PortalScheduledTaskDescription(id: String, title: String, `type`: String)

object PortalScheduledTaskDescription {
  implicit val reads: Reads[PortalScheduledTaskDescription] =
    Json.reads[PortalScheduledTaskDescription]
}
