package esri.workflow.models.da.diagram

import esri.workflow.da.featureLayer.{StandardHitReader, StandardIndexable}
import play.api.libs.json.{Format, Json, OFormat}

/**
 * The diagram version a job runs on.
 */
case class JobDiagram(diagramId: String,
                      diagramName: String,
                      diagramVersion: Int,
                      diagramDetails: AbstractDiagramDetails) extends Diagram

object JobDiagram {
  implicit val format: OFormat[JobDiagram] = Json.format[JobDiagram]

  /** The row of the diagrams table: `diagramDetails` held as JSON text. */
  val tableFormat: Format[JobDiagram] = StandardIndexable.tableFormat(format, "diagramDetails")

  implicit object Row extends StandardIndexable[JobDiagram] with StandardHitReader[JobDiagram]
}
