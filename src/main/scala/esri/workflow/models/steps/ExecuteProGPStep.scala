/*
 * Describes the arguments for a step that runs a Pro geoprocessing tool, with a decentralized
 * variant that carries a toolbox string and can be read from and written to JSON.
 */
package esri.workflow.models.steps

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

/**
 * Sealed, so every implementation lives in this file and pattern matches over it can be checked
 * for exhaustiveness.
 */
sealed trait AbstractExecuteProGPArgs {
  val prompt: Option[String]
  val toolboxType: ProToolboxType
  val toolName: String
  val visible: Boolean
  val parameters: Seq[ProGPParameters]
  val stepReturnValue: Option[String]
  val isGPLogAttached: Boolean
  val gpLogAttachmentFolder: Option[String]
}

//ExecuteProGP Arguments (DECENTRALIZED):
case class ExecuteProGPArgsDecentralized(prompt: Option[String],
                                         toolboxType: ProToolboxType,
                                         toolbox: String,
                                         toolName: String,
                                         visible: Boolean = true,
                                         parameters: Seq[ProGPParameters] = Seq(),
                                         stepReturnValue: Option[String] = None,
                                         isGPLogAttached: Boolean = false,
                                         gpLogAttachmentFolder: Option[String] = None
                                        ) extends AbstractExecuteProGPArgs {
}
object ExecuteProGPArgsDecentralized {
  /**
   * Placing the implicit in the companion lets Play JSON find it without imports; building it
   * needs Formats for ProToolboxType and ProGPParameters in implicit scope.
   */
  implicit val format: Format[ExecuteProGPArgsDecentralized] = Jsonx.formatCaseClass[ExecuteProGPArgsDecentralized]
}
