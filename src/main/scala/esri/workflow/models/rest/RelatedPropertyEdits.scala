package esri.workflow.models.rest

import esri.workflow.actors.{JobPropertyAdds, JobPropertyUpdates}
import play.api.libs.json.{Format, Json}

/**
 * Edits of the records of one-to-many extended-property tables: records added, records updated, and the ids
 * of records deleted by table name.
 */
case class RelatedPropertyEdits(adds: Option[Seq[JobPropertyAdds]],
                                updates: Option[Seq[JobPropertyUpdates]],
                                deletes: Option[Map[String, Seq[String]]])

object RelatedPropertyEdits {
  implicit val format: Format[RelatedPropertyEdits] = Json.format[RelatedPropertyEdits]
}
