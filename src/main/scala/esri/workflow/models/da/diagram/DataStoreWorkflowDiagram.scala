package esri.workflow.models.da.diagram

import esri.workflow.da.featureLayer.{StandardHitReader, StandardIndexable}
import play.api.libs.json._

import scala.util.Try

/**
 * A diagram of the workflow item's configuration.
 */
case class DataStoreWorkflowDiagram(diagramId: String,
                                    diagramName: String,
                                    diagramVersion: Int,
                                    diagramDetails: AbstractDiagramDetails) extends Diagram

object DataStoreWorkflowDiagram {
  implicit val format: OFormat[DataStoreWorkflowDiagram] = Json.format[DataStoreWorkflowDiagram]

  /** The row of the diagrams table: `diagramDetails` held as JSON text. */
  val tableFormat: Format[DataStoreWorkflowDiagram] = StandardIndexable.tableFormat(format, "diagramDetails")

  implicit object Row extends StandardIndexable[DataStoreWorkflowDiagram] with StandardHitReader[DataStoreWorkflowDiagram]

  /**
   * Makes `diagramDetails` of a diagram's JSON an object: details held as JSON text (as a table stores them) are
   * parsed; an object is kept. Fails when the text is not JSON.
   */
  val diagramDetailsTransform: Reads[JsObject] = Reads {
    case o: JsObject => (o \ "diagramDetails").toOption match {
      case Some(JsString(text)) =>
        Try(Json.parse(text)).fold(
          _ => JsError(__ \ "diagramDetails", "error.expected.jsobject"),
          details => JsSuccess(o + ("diagramDetails" -> details)))
      case _ => JsSuccess(o)
    }
    case _ => JsError("error.expected.jsobject")
  }
}
