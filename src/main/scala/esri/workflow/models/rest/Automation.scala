/*
 * Models a webhook automation for Play JSON: two string-coded enumerations, a Webhook case class
 * whose optional settings fall back to defaults when absent, and a cache-key builder keyed by
 * item, job template and automation ids.
 */
package esri.workflow.models.rest

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import enumeratum.{Enum, EnumEntry, PlayJsonEnum}
import play.api.libs.json._

import scala.collection.immutable

sealed trait WebhookHeaderSecurityType extends EnumEntry

object WebhookHeaderSecurityType extends Enum[WebhookHeaderSecurityType]
  with PlayJsonEnum[WebhookHeaderSecurityType] {
  /**
   * findValues collects the case objects below; PlayJsonEnum reads and writes each entry by its
   * name, e.g. "HMAC".
   */
  val values: immutable.IndexedSeq[WebhookHeaderSecurityType] = findValues
  case object HMAC extends WebhookHeaderSecurityType
  case object SecretKey extends WebhookHeaderSecurityType
}

sealed trait SignatureFormat extends EnumEntry

object SignatureFormat extends Enum[SignatureFormat]
with PlayJsonEnum[SignatureFormat] {
  val values: immutable.IndexedSeq[SignatureFormat] = findValues
  case object Base64 extends SignatureFormat
  case object Hex extends SignatureFormat
}

case class Webhook(username: String, password: String, attachment: Option[RequestAttachment] = None,
                   extractChanges: Boolean = false, outputValues: Option[Seq[KeyValues]] = None,
                   fallbackUsername: Option[String] = None, fallbackPassword: Option[String] = None,
                   headerSecret: Option[KeyValues] = None, headerSecurityType: Option[WebhookHeaderSecurityType] = None,
                   headerSignatureFormat: Option[SignatureFormat] = None)

object Webhook {
  /**
   * Fields missing from the JSON take their declared defaults, so only username and password are
   * required.
   */
  implicit lazy val format: Format[Webhook] = Jsonx.formatCaseClassUseDefaults[Webhook]

  /**
   * Joins the ids with underscores, e.g. ("i1","t2","a3") yields "i1_t2_a3_webhook".
   */
  def getWebhookCacheKey(itemId: String, jobTemplateId: String, automationId: String): String =
    s"${itemId}_${jobTemplateId}_${automationId}_webhook"
}
