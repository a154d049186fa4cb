/*
 * Holds one named setting's source and target values with encryption and preserve flags, plus a
 * Play JSON format for reading and writing it.
 */
package esri.workflow.models.rest

import play.api.libs.json._
import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder

object UserDefinedSettingMapping {
  /**
   * Derived from the case class fields; the imported encoder must be in scope for this macro.
   */
  implicit val format: Format[UserDefinedSettingMapping] = Jsonx.formatCaseClass[UserDefinedSettingMapping]
}

/**
 * Only settingName must be given when constructing; the last three fields default to None.
 */
case class UserDefinedSettingMapping(
                                      settingName: String,
                                      isEncrypted: Option[Boolean],
                                      targetPreserveValue: Option[Boolean] = None,
                                      sourceSettingValue: Option[String] = None,
                                      targetSettingValue: Option[String] = None
                                    ) extends MappingItem
