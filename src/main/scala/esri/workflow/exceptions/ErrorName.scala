/*
 * Enumerates the message codes that WorkflowException and its subclasses carry. A fromName factory
 * stores one of these entries, and Helper.defaultMessage looks up its toString in the message
 * bundle and fills the exception's details into that text. When the bundle has no entry, the name
 * itself becomes the text, with any details appended after a colon. The entry name is both the
 * bundle key and the JSON value, so renaming an entry changes both at once.
 */
package esri.workflow.exceptions

import enumeratum.{Enum, EnumEntry, PlayJsonEnum}

/**
 * Message codes of the workflow exceptions. An entry's name (its `toString`) is the code, used as the
 * key of the message bundle and written as such in JSON.
 */
sealed trait ErrorName extends EnumEntry

object ErrorName extends Enum[ErrorName] with PlayJsonEnum[ErrorName] {
  /**
   * findValues is the enumeratum macro that collects the case objects declared below, in
   * declaration order. JSON reads and withName accept only these names, so reading an unknown code
   * from JSON fails.
   */
  val values = findValues

  /**
   * For example, fromName(AutomationDetailsEmpty, Some(Seq("a"))) with no bundle entry gives the
   * message "AutomationDetailsEmpty: a". If the bundle text holds {0}, "a" fills that slot
   * instead.
   */
  case object AutomationDetailsEmpty extends ErrorName
  case object AutomationDetailsInvalidJson extends ErrorName
  case object AutomationScheduleInvalid extends ErrorName
  case object AutomationTypeNotSupported extends ErrorName
  case object ClaimVersionFailed extends ErrorName
  case object DataSourceNotFound extends ErrorName
  case object DataSourceNotFoundArcade extends ErrorName
  case object DataSourceNotFoundSelectedSources extends ErrorName
  case object DataSourcePrivateUrlNotFound extends ErrorName
  case object DataSourceUrlNotFound extends ErrorName
  case object EmailConfigurationInvalidForCustomSMTPProvider extends ErrorName
  case object EmailRecipientsNotDefined extends ErrorName
  case object ExportDirectoryInvalidConfiguration extends ErrorName
  case object ExportFailed extends ErrorName
  case object ExportFailedDiagramsNotFound extends ErrorName
  case object ExportFailedJobTemplatesNotFound extends ErrorName
  case object ExportFailedMissingDiagramIds extends ErrorName
  case object ExtractChangesFailed extends ErrorName
  case object ExtractChangesFailedToGetResultUrl extends ErrorName
  case object FailedToCreateSchema extends ErrorName
  case object FailedToCreateSchemaViews extends ErrorName
  case object FailedToLoadData extends ErrorName
  case object InvalidToken extends ErrorName
  case object ItemCreationFailed extends ErrorName
  case object ItemCreationInsufficientPrivileges extends ErrorName
  case object ItemCreationOnlineOrgRestrictedState extends ErrorName
  case object ItemIdNotFound extends ErrorName
  case object SMTPDefaultSenderEmailInvalid extends ErrorName
  case object SMTPServerInvalid extends ErrorName
  case object UnableToAddLocationLayersToView extends ErrorName
  case object UnableToRetrieveCurrentUserInfo extends ErrorName
  case object UnableToTransformViewJson extends ErrorName
  case object WebRequestBodyTooLong extends ErrorName
  case object WebRequestFailed extends ErrorName
  case object WebRequestFailedToParseOutputsResponseTooLong extends ErrorName
  case object WebRequestFailedToSaveAttachmentTooLong extends ErrorName
  case object WebRequestUrlValidationEmptyUrl extends ErrorName
  case object WebRequestUrlValidationNotAllowed extends ErrorName
  case object WebhooksMissingHeaderSecurityType extends ErrorName
  case object WebhooksMissingSignatureFormat extends ErrorName
  case object WebhooksUnsecureSettingDisabled extends ErrorName
}
