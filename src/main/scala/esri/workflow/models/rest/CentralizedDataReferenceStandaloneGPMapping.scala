/*
 * Holds one JSON-serializable mapping that ties a centralized data reference id and optional alias
 * to a required target URL and optional source standalone GP URL.
 */
package esri.workflow.models.rest

import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder
import play.api.libs.json._

case class CentralizedDataReferenceStandaloneGPMapping(centralizedDataReferenceAlias: Option[String], centralizedDataReferenceId: String, sourceStandaloneGPUrl: Option[String] = None, targetStandaloneGPUrl: String) extends CentralizedDataReferenceMapping

object CentralizedDataReferenceStandaloneGPMapping {
  /**
   * Macro-derived format, found implicitly by Play JSON when reading or writing this mapping.
   */
  implicit val format: Format[CentralizedDataReferenceStandaloneGPMapping] = Jsonx.formatCaseClass[CentralizedDataReferenceStandaloneGPMapping]

}
