/*
 * Builds the JSON writer for a diagram upgrade result, whose diagram field goes through its own
 * custom writer.
 */
package esri.workflow.models.rest.diagram

import esri.workflow.models.da.diagram.DataStoreWorkflowDiagram
import play.api.libs.json._

case class UpgradedDiagramResponse(transformedDiagram: DataStoreWorkflowDiagram,
                                   modifiedStepIds: Seq[String],
                                   failedStepIds: Seq[String],
                                   modifiedDataSourceNames: Seq[String],
                                   failedDataSourceNames: Seq[String])

object UpgradedDiagramResponse {

  private implicit val dWrites: Writes[DataStoreWorkflowDiagram] =
    // The default field output is reshaped by diagramDetailsTransform, and .get throws if that
    // transform fails on the object.
    Json.writes[DataStoreWorkflowDiagram].transform((js: JsObject) => DataStoreWorkflowDiagram.diagramDetailsTransform.reads(js).get)
  /**
   * Picks up the private writer above for transformedDiagram.
   */
  implicit val writes: Writes[UpgradedDiagramResponse] = Json.writes[UpgradedDiagramResponse]
}
