/*
 * Reads the site's output folder from configuration and, on request, deletes the files in it.
 */
package esri.workflow.utils

import org.apache.pekko.Done
import play.api.{Configuration, Logger}

import java.nio.file.{FileSystem, Files}
import javax.inject.{Inject, Singleton}
import scala.jdk.StreamConverters._
import scala.util.Using

/** The site's output folder is `wmx.outputFolder`; with none configured, writing output fails. */
@Singleton
class ConfiguredSiteFolderUtils @Inject()(config: Configuration, protected val fileSystem: FileSystem,
                                          protected val zonedDateTimeFactory: ZonedDateTimeFactory) extends SiteFolderUtils {
  protected val logger: Logger = Logger(getClass)
  /**
   * A blank or whitespace-only setting counts as unset, so getOutputFolder returns None rather
   * than an empty path.
   */
  protected val outputFolder: Option[String] = config.getOptional[String]("wmx.outputFolder").filter(_.trim.nonEmpty)

  override def getOutputFolder: Option[String] = outputFolder

  /** Deletes the files in the output folder. */
  def cleanupOutput(): Done = {
    // Nothing happens when no folder is set or the path is not an existing directory.
    outputFolder.map(fileSystem.getPath(_)).filter(Files.isDirectory(_)).foreach { dir =>
      // Only regular files directly in the folder are deleted, so subfolders stay. The listing
      // stream is closed afterwards.
      Using.resource(Files.list(dir))(_.toScala(Seq).filter(Files.isRegularFile(_)).foreach(Files.delete))
    }
    Done
  }
}
