/*
 * Writes streamed data to files in a configured output folder and reads them back as Pekko
 * streams. Implementers supply the file system, logger, clock factory and folder.
 */
package esri.workflow.utils

import esri.workflow.exceptions.{ErrorName, ImportExportException}
import org.apache.pekko.Done
import org.apache.pekko.stream.Materializer
import org.apache.pekko.stream.scaladsl.{FileIO, Source}
import org.apache.pekko.util.ByteString
import play.api.Logger

import java.nio.file.{FileSystem, Files}
import scala.concurrent.{ExecutionContext, Future}

trait SiteFolderUtils {
  protected val fileSystem: FileSystem
  protected val logger: Logger
  protected val zonedDateTimeFactory: ZonedDateTimeFactory
  protected val outputFolder: Option[String]

  def cleanupOutput(): Done

  /**
   * Returns `None` unless overridden; it does not read `outputFolder`.
   */
  def getOutputFolder: Option[String] = None

  def writeFileToOutput(dataStream: Source[ByteString, _], filename: String)(implicit ec: ExecutionContext, mat: Materializer): Future[Done] = {
    // A missing folder throws immediately rather than failing the returned `Future`.
    val exportFolderPath = outputFolder.getOrElse(throw new ImportExportException(ErrorName.ExportDirectoryInvalidConfiguration))
    val path = try {
      val exportPath = fileSystem.getPath(exportFolderPath)
      Files.createDirectories(exportPath)
      val exportFilePath = exportPath.resolve(filename)
      logger.trace(s"Writing data to $exportFilePath")
      // `createFile` fails if the file already exists. The `catch` below reports that as
      // `ExportFailed`, so an existing export is never overwritten.
      Files.createFile(exportFilePath)
    } catch {
      case e: Throwable =>
        val msg = "Received error while creating export file"
        logger.error(msg, e)
        throw new ImportExportException(ErrorName.ExportFailed)
    }
    val fileSink = FileIO.toPath(path)
    // The `Future` completes once the file sink finishes; its `IOResult` is discarded.
    dataStream.runWith(fileSink).map(_ => Done)
  }

  def retrieveFileFromOutput(exportFileName: String): Option[Source[ByteString, _]] = {
    val exportFolderPath = outputFolder.getOrElse(throw new ImportExportException(ErrorName.ExportDirectoryInvalidConfiguration))
    val exportFilePath = fileSystem.getPath(exportFolderPath, exportFileName)
    // The file is opened only when the returned `Source` is run, not here.
    if (Files.exists(exportFilePath)) {
      logger.trace(s"Reading data from $exportFilePath")
      Some(FileIO.fromPath(exportFilePath))
    } else {
      None
    }
  }

}
