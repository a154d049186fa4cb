/*
 * Models one SMTP mapping item, pairing source and target server, port and username values, with a
 * JSON format for reading and writing it.
 */
package esri.workflow.models.rest

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

/**
 * Only targetServer lacks a default, so it must always be supplied.
 */
case class SMTPSettingMapping(
                               targetPreserveValue: Option[Boolean] = None,
                               sourceServer: Option[String] = None,
                               targetServer: String, // required
                               sourcePort: Option[String] = None,
                               targetPort: Option[String] = None,
                               sourceUsername: Option[String] = None,
                               targetUsername: Option[String] = None
                             ) extends MappingItem

object SMTPSettingMapping {
  /**
   * Reading JSON fills absent optional keys with their None defaults, while missing targetServer
   * fails the read.
   */
  implicit val format: Format[SMTPSettingMapping] = Jsonx.formatCaseClassUseDefaults[SMTPSettingMapping]
}
