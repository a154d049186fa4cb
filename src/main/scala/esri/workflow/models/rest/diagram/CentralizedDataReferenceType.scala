/*
 * Defines a closed set of data reference kinds that serialize to and from JSON as their object
 * names, such as "WebMap".
 */
package esri.workflow.models.rest.diagram

import enumeratum._

import scala.collection.immutable.IndexedSeq

sealed trait CentralizedDataReferenceType extends EnumEntry {

}

/**
 * PlayJsonEnum supplies the JSON format, and reading a string that matches no entry name fails
 * with a JsError.
 */
object CentralizedDataReferenceType
  extends Enum[CentralizedDataReferenceType]
  with PlayJsonEnum[CentralizedDataReferenceType] {

  /**
   * findValues gathers the case objects below in declaration order, so adding a kind only needs a
   * new case object.
   */
  val values: IndexedSeq[CentralizedDataReferenceType] = findValues

  case object FeatureService extends CentralizedDataReferenceType

  case object Survey extends CentralizedDataReferenceType

  case object GeoprocessingService extends CentralizedDataReferenceType

  case object WebMap extends CentralizedDataReferenceType

  case object ProProject extends CentralizedDataReferenceType

  case object ProMapItem extends CentralizedDataReferenceType

  case object ProSceneItem extends CentralizedDataReferenceType

  case object ProTaskItem extends CentralizedDataReferenceType

  case object ProLayoutItem extends CentralizedDataReferenceType

  case object ProSystemToolboxItem extends CentralizedDataReferenceType

  case object ProCommand extends CentralizedDataReferenceType

}
