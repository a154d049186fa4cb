/*
 * Collects the job, extended and related property changes for one update. Each part is optional,
 * so Play's derived format leaves absent groups out of the JSON.
 */
package esri.workflow.actors

import esri.workflow.models.rest.{PropertyEntry, RelatedPropertyEdits}
import play.api.libs.json.{Format, Json}

object PropertyUpdates { implicit val format: Format[PropertyUpdates] = Json.format[PropertyUpdates] }
case class PropertyUpdates
  (jobProperties:Option[Seq[PropertyEntry]],
   extendedProperties:Option[Seq[ExtendedPropertyChanges]],
   relatedProperties:Option[RelatedPropertyEdits])
