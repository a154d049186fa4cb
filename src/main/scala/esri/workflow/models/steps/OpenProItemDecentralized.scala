/*
 * Describes one Pro item to open, with flags for version handling, portal export and closing; a
 * macro-derived format maps each field to a JSON key of the same name.
 */
package esri.workflow.models.steps

import esri.workflow.models.rest.diagram.ProItemType
import play.api.libs.json.{Format, Json}

/**
 * Option fields whose keys are missing from the JSON read as None.
 */
case class OpenProItemDecentralized(name: String,
                                    itemType: ProItemType,
                                    repointVersion: Boolean,
                                    resetVersion: Boolean,
                                    exportToPortal: Boolean,
                                    closeItem: Option[Boolean]  = None,
                                    isNameArcade:Option[Boolean] =None)

object OpenProItemDecentralized {

  implicit val format:Format[OpenProItemDecentralized] = Json.format[OpenProItemDecentralized]

}
