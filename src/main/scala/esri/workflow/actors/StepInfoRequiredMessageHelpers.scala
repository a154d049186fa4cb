/*
 * Adds dropExtra to any step-information message format, keeping its reads and swapping in writes
 * built by removeField on encodeHelpLink.
 */
package esri.workflow.actors

import esri.workflow.utils.JsonHelpers._
import play.api.libs.json._

import scala.language.implicitConversions

object StepInfoRequiredMessageHelpers {
  implicit class Formatter[T <: StepInfoRequiredMessage](format: OFormat[T]) {
    def dropExtra() = OFormat(format, format.removeField("encodeHelpLink"))
  }
}
