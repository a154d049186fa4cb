package esri.workflow.models.da

import play.api.libs.Files.TemporaryFile

/**
 * A file to attach to an email, under the name `alias`.
 */
case class AttachmentFile(file: TemporaryFile, alias: String)
