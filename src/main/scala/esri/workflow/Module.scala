package esri.workflow

import com.google.inject.AbstractModule
import esri.workflow.actors.NotificationActor
import esri.workflow.da.featureLayer.{CredentialProvider, TokenCredentialProvider}
import play.api.libs.concurrent.PekkoGuiceSupport

import java.nio.file.{FileSystem, FileSystems}

/**
 * The project's Play module (enabled in application.conf): binds what Guice cannot find alone.
 */
class Module extends AbstractModule with PekkoGuiceSupport {
  override def configure(): Unit = {
    bindActor[NotificationActor]("notificationActor")
    bind(classOf[CredentialProvider]).to(classOf[TokenCredentialProvider])
    bind(classOf[FileSystem]).toInstance(FileSystems.getDefault)
  }
}
