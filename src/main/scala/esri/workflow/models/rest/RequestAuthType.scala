/*
 * Defines a closed set of request authentication kinds that Play JSON reads and writes as plain
 * strings.
 */
package esri.workflow.models.rest

import enumeratum.{Enum, EnumEntry, PlayJsonEnum}

sealed trait RequestAuthType extends EnumEntry

object RequestAuthType
  extends Enum[RequestAuthType]
  with PlayJsonEnum[RequestAuthType] {

  /**
   * findValues gathers every case object below in declaration order, so a new kind needs only a
   * new case object; its JSON name is the object name, such as "BasicAuth".
   */
  val values = findValues

  case object NoAuth extends RequestAuthType
  case object ApiKey extends RequestAuthType
  case object ApiKeyGenerated extends RequestAuthType
  case object BearerToken extends RequestAuthType
  case object BearerTokenGenerated extends RequestAuthType
  case object BasicAuth extends RequestAuthType
  case object FederatedToken extends RequestAuthType
  case object DigestAuth extends RequestAuthType

}
