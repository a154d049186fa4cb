package esri.workflow.utils.arcgisClient

import java.nio.file.Path
import javax.inject.{Inject, Singleton}
import scala.concurrent.{ExecutionContext, Future}

/** Downloads files to the server's file system. */
@Singleton
class DownloadHelper @Inject()(ws: ArcGISClient)(implicit ec: ExecutionContext) {

  /** Downloads `url` (with the given headers) to `target`; returns the path of the written file. */
  def downloadFile(url: String, target: Path, headers: Seq[(String, String)]): Future[String] = ???
}
