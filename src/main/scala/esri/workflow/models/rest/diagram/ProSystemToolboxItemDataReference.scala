package esri.workflow.models.rest.diagram

import play.api.libs.json._
import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder

/**
  * Pro toolbox reference
  *
  * @param id the unique ID of this data reference, used by task and diagram objects for reference
  * @param proItemName the name of the Pro project item
  */
case class ProSystemToolboxItemDataReference(override val id: String,
                                             proItemName: String) extends AbstractCentralizedDataReference with ProItemDataReference {

  /**
   * The toolbox reference uses SystemToolbox as its item type; like the other Pro references, its
   * alias is proItemName rather than a separate field.
   */
  override val itemType : ProItemType = ProItemType.SystemToolbox
  override val alias: String = proItemName
  override val referenceType = CentralizedDataReferenceType.ProSystemToolboxItem
}

object ProSystemToolboxItemDataReference {
  implicit val formats = AbstractCentralizedDataReference.getFormat(Jsonx.formatCaseClass[ProSystemToolboxItemDataReference])
}
