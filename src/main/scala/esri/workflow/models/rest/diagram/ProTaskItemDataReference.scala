package esri.workflow.models.rest.diagram

import play.api.libs.json._
import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder

/**
  * Pro task reference
  *
  * @param id the unique ID of this data reference, used by task and diagram objects for reference
  * @param proItemName the name of the Pro project item
  */
case class ProTaskItemDataReference(override val id: String,
                                    proItemName: String) extends AbstractCentralizedDataReference with ProItemDataReference {

  override val itemType : ProItemType = ProItemType.Task
  override val alias: String = proItemName
  override val referenceType = CentralizedDataReferenceType.ProTaskItem

}

object ProTaskItemDataReference {
  /**
   * The case-class format maps just id and proItemName; the task item type and reference type come
   * from the class, not from JSON.
   */
  implicit val formats = AbstractCentralizedDataReference.getFormat(Jsonx.formatCaseClass[ProTaskItemDataReference])
}
