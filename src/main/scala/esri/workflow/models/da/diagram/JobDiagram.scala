package esri.workflow.models.da.diagram

import play.api.libs.json.{Format, Json}

/**
 * The diagram version a job runs on.
 */
case class JobDiagram(diagramId: String,
                      diagramName: String,
                      diagramVersion: Int,
                      diagramDetails: AbstractDiagramDetails) extends Diagram

object JobDiagram {
  implicit val format: Format[JobDiagram] = Json.format[JobDiagram]
}
