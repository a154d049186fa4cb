/*
 * Looks up a diagram step by its id.
 */
package esri.workflow.utils

import esri.workflow.models.rest.diagram.Step

object DiagramUtils {
  /**
   * The first match wins, and an absent id gives None.
   */
  def findStep(steps: Seq[Step], stepId: String): Option[Step] = steps.find(_.id == stepId)
}
