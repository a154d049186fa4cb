package esri.workflow.utils.arcgisClient

import esri.workflow.exceptions.WorkflowException
import org.apache.pekko.stream.Materializer
import org.apache.pekko.stream.scaladsl.{FileIO, Sink}

import java.net.URI
import java.nio.file.{Files, Path}
import javax.inject.{Inject, Singleton}
import scala.concurrent.{ExecutionContext, Future}

/** Downloads files to the server's file system. */
@Singleton
class DownloadHelper @Inject()(ws: ArcGISClient)(implicit ec: ExecutionContext, mat: Materializer) {

  /**
   * Downloads `url` (with the given headers) to `target`, streaming; into a file named as the URL's last path segment
   * when `target` is a folder. Returns the path of the written file.
   */
  def downloadFile(url: String, target: Path, headers: Seq[(String, String)]): Future[String] =
    for {
      request <- ws.url(url)
      file = if (!Files.isDirectory(target)) target
        else target.resolve(new URI(url).getPath.split('/').lastOption.filter(_.nonEmpty).getOrElse("download"))
      response <- request.addHttpHeaders(headers: _*).withMethod("GET").stream()
      _ <- if (response.status == 200) {
        Option(file.getParent).foreach(Files.createDirectories(_))
        response.bodyAsSource.runWith(FileIO.toPath(file))
      } else response.bodyAsSource.runWith(Sink.ignore).map { _ =>
        throw new WorkflowException(s"Download of $url failed with HTTP status ${response.status}")
      }
    } yield file.toString
}
