/*
 * Defines a centralized data reference that carries a command string, with its reference type
 * fixed to ProCommand.
 */
package esri.workflow.models.rest.diagram

import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder
import play.api.libs.json._

object ProCommandDataReference {
  /**
   * Passes the macro-derived case class format through the shared getFormat helper of the abstract
   * reference.
   */
  implicit val formats = AbstractCentralizedDataReference.getFormat(Jsonx.formatCaseClass[ProCommandDataReference])
}
case class ProCommandDataReference(override val id:String, override val alias:String, command:String) extends AbstractCentralizedDataReference {
  /**
   * Set in the body, not the constructor, so it is never taken as a parameter.
   */
  override val referenceType = CentralizedDataReferenceType.ProCommand
}
