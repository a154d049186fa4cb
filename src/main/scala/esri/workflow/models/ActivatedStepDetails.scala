/*
 * Holds an optional details string for an activated step, with implicit JSON format and
 * StandardIndexable instances in its companion.
 */
package esri.workflow.models

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import esri.workflow.da.featureLayer.StandardIndexable
import esri.workflow.utils.WorkflowCustomNaming
import play.api.libs.json.Format

case class ActivatedStepDetails(details: Option[String])

object ActivatedStepDetails {
  /**
   * Jsonx derives the case-class format, which WorkflowCustomNaming.workflowCustomFormat then
   * wraps.
   */
  implicit val format: Format[ActivatedStepDetails] = WorkflowCustomNaming.workflowCustomFormat(Jsonx.formatCaseClass[ActivatedStepDetails])

  implicit object ActivatedStepDetailsIndexable extends StandardIndexable[ActivatedStepDetails]
}
