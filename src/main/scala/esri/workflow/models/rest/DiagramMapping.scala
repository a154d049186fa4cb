/*
 * Models one diagram's mapping entry, with a required diagram id and optional name, centralized
 * data references and source group ids, plus its JSON format.
 */
package esri.workflow.models.rest

import play.api.libs.json.Format
import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx

case class DiagramMapping(diagramName: Option[String], diagramId: String, centralizedDataReferences: Option[Seq[CentralizedDataReferenceMapping]] = None, sourceGroupIds: Option[Seq[String]] = None) extends MappingItem

object DiagramMapping {
  /**
   * Jsonx derives both reading and writing from the case class fields, so adding a field changes
   * the JSON shape.
   */
  implicit val format: Format[DiagramMapping] = Jsonx.formatCaseClass[DiagramMapping]
}
