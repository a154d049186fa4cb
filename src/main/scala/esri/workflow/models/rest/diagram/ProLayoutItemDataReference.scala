package esri.workflow.models.rest.diagram

import play.api.libs.json._
import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder

/**
  * Pro layout reference
  *
  * @param id the unique ID of this data reference, used by task and diagram objects for reference
  * @param proItemName the name of the Pro project item
  */
case class ProLayoutItemDataReference(override val id: String,
                                      proItemName: String) extends AbstractCentralizedDataReference with ProItemDataReference {

  override val itemType : ProItemType = ProItemType.Layout
  override val alias: String = proItemName
  /**
   * This constant tells layout references apart from the other Pro item references, which share
   * the same two fields.
   */
  override val referenceType = CentralizedDataReferenceType.ProLayoutItem
}

object ProLayoutItemDataReference {
  implicit val formats = AbstractCentralizedDataReference.getFormat(Jsonx.formatCaseClass[ProLayoutItemDataReference])
}
