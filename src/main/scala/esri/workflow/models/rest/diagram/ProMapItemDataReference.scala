package esri.workflow.models.rest.diagram

import play.api.libs.json._
import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder

/**
  * Pro map reference
  *
  * @param id the unique ID of this data reference, used by task and diagram objects for reference
  * @param proItemName the name of the Pro project item
  */
case class ProMapItemDataReference(override val id: String,
                                   proItemName: String) extends AbstractCentralizedDataReference with ProItemDataReference {

  override val itemType : ProItemType = ProItemType.Map
  override val alias: String = proItemName
  override val referenceType = CentralizedDataReferenceType.ProMapItem
}

object ProMapItemDataReference {
  /**
   * The case-class format covers only id and proItemName; itemType, alias and referenceType are
   * body values, never read from JSON, so they always follow the class.
   */
  implicit val formats = AbstractCentralizedDataReference.getFormat(Jsonx.formatCaseClass[ProMapItemDataReference])
}
