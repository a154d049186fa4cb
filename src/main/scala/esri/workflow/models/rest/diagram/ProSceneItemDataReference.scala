package esri.workflow.models.rest.diagram

import play.api.libs.json._
import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder

/**
  * Pro scene reference
  *
  * @param id the unique ID of this data reference, used by task and diagram objects for reference
  * @param proItemName the name of the Pro project item
  */
case class ProSceneItemDataReference(override val id: String,
                                     proItemName: String) extends AbstractCentralizedDataReference with ProItemDataReference {

  override val itemType : ProItemType = ProItemType.Scene
  /**
   * Alias always mirrors proItemName, so there is no separate alias to set or keep in sync.
   */
  override val alias: String = proItemName
  override val referenceType = CentralizedDataReferenceType.ProSceneItem
}

object ProSceneItemDataReference {
  /**
   * Only id and proItemName pass through the case-class format.
   */
  implicit val formats = AbstractCentralizedDataReference.getFormat(Jsonx.formatCaseClass[ProSceneItemDataReference])
}
