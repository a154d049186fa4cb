package esri.workflow.utils

import play.api.Environment

import java.io.FileNotFoundException
import java.nio.charset.StandardCharsets
import javax.inject.{Inject, Singleton}
import scala.util.Using

/** Reads configuration and template files shipped on the classpath. */
@Singleton
class ConfigUtils @Inject()(environment: Environment) {

  /** The text (UTF-8) of the classpath resource at `path`; throws when there is none. */
  def getConfigFile(path: String): String = {
    val resource = path.replace('\\', '/')
    Using.resource(environment.resourceAsStream(resource).getOrElse(throw new FileNotFoundException(resource))) { in =>
      new String(in.readAllBytes(), StandardCharsets.UTF_8)
    }
  }
}
