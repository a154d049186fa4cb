/*
 * Sets up the application's dependency injection. It registers classic Pekko actors under fixed
 * names and binds the credential, file-system and site-folder interfaces to concrete choices. It
 * also installs one typed actor, whose behavior is built by a provider method in the companion
 * object. Each step actor is named by its step-type key, so a status check addressed by that key
 * reaches the matching actor.
 */
package esri.workflow

import com.google.inject.AbstractModule
import esri.workflow.actors.NotificationActor
import esri.workflow.da.FeatureLayerJobChecker
import esri.workflow.da.featureLayer.{CredentialProvider, TokenCredentialProvider}
import esri.workflow.models.{ChangeExtractionMonitor, LogWriter}
import esri.workflow.models.steps._
import esri.workflow.utils.arcgisClient.ArcGISClient
import esri.workflow.utils.distributed.TimerService
import esri.workflow.utils.{ConfiguredSiteFolderUtils, SiteFolderUtils}
import com.google.inject.Provides
import org.apache.pekko.actor.typed.Behavior
import play.api.libs.concurrent.{ActorModule, PekkoGuiceSupport}

import java.nio.file.{FileSystem, FileSystems}
import scala.concurrent.ExecutionContext

/**
 * The project's Play module (enabled in application.conf): binds what Guice cannot find alone.
 */
class Module extends AbstractModule with PekkoGuiceSupport {
  override def configure(): Unit = {
    bindActor[NotificationActor]("notificationActor")
    bindActor[FeatureLayerJobChecker]("jobChecker")
    bind(classOf[CredentialProvider]).to(classOf[TokenCredentialProvider])
    // Code that injects FileSystem works on the JVM's default file system.
    bind(classOf[FileSystem]).toInstance(FileSystems.getDefault)
    // One actor per step type, named by its type: the timers deliver status checks to /user/<stepType>.
    bindActor[WebRequestStep](WorkflowConstants.StepTypes.WebRequest)
    bindActor[CreateReplicaStep](WorkflowConstants.StepTypes.CreateReplica)
    bindActor[ReconcileAndPostStep](WorkflowConstants.StepTypes.ReconcileAndPost)
    bindActor[ClaimVersionStep](WorkflowConstants.StepTypes.ClaimVersion)
    bindActor[SetVersionStep](WorkflowConstants.StepTypes.SetVersion)
    bindActor[AdvancedAssignmentStep](WorkflowConstants.StepTypes.AdvancedAssignment)
    // The typed actor's Behavior comes from ChangeExtractionMonitorModule.create, and Guice
    // supplies that method's parameters.
    bindTypedActor(Module.ChangeExtractionMonitorModule, "changeExtractionMonitor")
    bind(classOf[SiteFolderUtils]).to(classOf[ConfiguredSiteFolderUtils])
  }
}

object Module {
  object ChangeExtractionMonitorModule extends ActorModule {
    /**
     * Message is the type that the bound typed ActorRef accepts.
     */
    type Message = ChangeExtractionMonitor.ExtractMessage

    /**
     * Guice injects all four arguments; the execution context is passed explicitly as
     * ChangeExtractionMonitor's second parameter list.
     */
    @Provides def create(client: ArcGISClient, timerService: TimerService, logWriter: LogWriter,
                         ec: ExecutionContext): Behavior[Message] = ChangeExtractionMonitor(client, timerService, logWriter)(ec)
  }
}
