package esri.workflow.models.steps

import esri.workflow.models.rest.ActiveVersion
import play.api.libs.json.{Format, Json}

/**
 * Abstract vals, so case class parameters of the same name implement them.
 */
trait AbstractProMappingStepArgs {

    /**
      * List of active versions to use in the project
      */
    val activeVersions: Option[Seq[ActiveVersion]]

    /**
      * Whether to zoom the map to the project activation location
      */
    val zoomToLocation: Boolean

    /**
      * Restriction Information
      */
    val restrictEdits: Option[RestrictEdits]

    /**
      * Whether to run the error inspector after project is activated
      */
    val errorInspector: Option[Boolean]

    /**
      * An instruction message to present to the user when activating a project
      */
    val userPrompt: Option[String]

    /**
      * Whether to close the current project in pro before opening the new one
      */
    val closeProProject: Option[Boolean]

    /**
      * Replica Information
      */
    val synchronizeReplica: Option[SynchronizeReplica]

    val canComment: Option[Boolean]

    val commentRequired: Option[Boolean]

  }

/**
 * Only zoomToLocation is a required JSON key. The None defaults matter only to Scala callers,
 * since absent Option keys already read as None.
 */
case class ProMappingStepArgsDecentralized(projectInfo: Option[ProjectInfoDecentralized],
                                           openProItems: Option[Seq[OpenProItemDecentralized]],
                                           activeVersions: Option[Seq[ActiveVersion]],
                                           zoomToLocation: Boolean,
                                           proCommands: Option[Seq[String]],
                                           restrictEdits: Option[RestrictEdits],
                                           errorInspector: Option[Boolean],
                                           userPrompt: Option[String],
                                           closeProProject: Option[Boolean]  = None,
                                           synchronizeReplica: Option[SynchronizeReplica],
                                           canComment: Option[Boolean]  = None,
                                           commentRequired: Option[Boolean]  = None) extends AbstractProMappingStepArgs
object ProMappingStepArgsDecentralized {
  /**
   * Parameter names are the JSON keys, so renaming a field changes the wire format for stored and
   * sent steps.
   */
  implicit val format: Format[ProMappingStepArgsDecentralized] = Json.format[ProMappingStepArgsDecentralized]
}
