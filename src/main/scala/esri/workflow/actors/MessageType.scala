package esri.workflow.actors

import enumeratum.{Enum, EnumEntry, PlayJsonEnum}

/**
 * Kind of a [[Notification]]; read and written in JSON by entry name.
 */
sealed trait MessageType extends EnumEntry

object MessageType extends Enum[MessageType] with PlayJsonEnum[MessageType] {
  val values = findValues

  case object JobAttachmentUpdated extends MessageType
  case object JobCommentUpdated extends MessageType
  case object ExportCompleted extends MessageType
  case object ExportFailed extends MessageType
  case object ImportCompleted extends MessageType
  case object ImportFailed extends MessageType
}
