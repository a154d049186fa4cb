/*
 * Enumerates two error values for step information requests, gathered by enumeratum; no JSON
 * format is defined for them here.
 */
package esri.workflow.actors

import enumeratum._

sealed trait StepInfoRequiredErrorMessage extends EnumEntry

object StepInfoRequiredErrorMessage extends Enum[StepInfoRequiredErrorMessage] {
  val values = findValues
  
  case object UnsupportedStep extends StepInfoRequiredErrorMessage
  case object StepCancelled extends StepInfoRequiredErrorMessage
}
