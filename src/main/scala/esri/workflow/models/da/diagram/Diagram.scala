/*
 * Models workflow diagram details in two JSON shapes: one with per-diagram data sources and one
 * with centralized data references. The abstract type's reader checks the boolean
 * "useCentralizedDataReferences" and parses the whole object with the matching concrete format.
 * Each concrete writer adds that flag from its fixed override, so written JSON reads back as the
 * same subclass.
 */
package esri.workflow.models.da.diagram

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import esri.workflow.models.rest._
import esri.workflow.utils.JsonHelpers.OWritesOps
import play.api.libs.json._

sealed abstract class AbstractDiagramDetails {
  val initialStepId: String
  val initialStepName: String
  val steps: Seq[diagram.Step]
  val annotations: Seq[diagram.Annotation]
  val displayGrid: Boolean
  val useCentralizedDataReferences: Boolean
}

object AbstractDiagramDetails {
  implicit val r: Reads[AbstractDiagramDetails] = Reads[AbstractDiagramDetails] { json =>
    // asOpt yields None when the field is missing or not a boolean, so
    // {"useCentralizedDataReferences": "true"} (a string) gives false and is parsed as
    // decentralized.
    val useCentralizedDataReferences: Boolean = (json \ "useCentralizedDataReferences").asOpt[Boolean] match {
      case Some(useCentralizedData) => useCentralizedData
      case _ => false
    }

    if (useCentralizedDataReferences)
      Json.fromJson(json)(DiagramDetails.formats)
    else
      Json.fromJson(json)(DiagramDetailsDecentralized.formats)
  }

  /**
   * The trait is sealed with exactly these two subclasses, so this match covers every value.
   */
  implicit val w: Writes[AbstractDiagramDetails] = Writes[AbstractDiagramDetails] {
    case x: DiagramDetailsDecentralized => Json.toJson(x)(DiagramDetailsDecentralized.formats)
    case x: DiagramDetails => Json.toJson(x)(DiagramDetails.formats)
  }
}

case class DiagramDetailsDecentralized(
  initialStepId: String,
  initialStepName: String,
  steps: Seq[diagram.Step],
  dataSources: Set[diagram.DataSourceDecentralized] = Set.empty,
  annotations: Seq[diagram.Annotation],
  displayGrid: Boolean
) extends AbstractDiagramDetails {
  /**
   * Constant false, which the writer below adds to the JSON so the flag routes it back to the
   * decentralized reader.
   */
  override val useCentralizedDataReferences: Boolean = false
}

object DiagramDetailsDecentralized {
  /**
   * Reads only constructor fields, so the extra flag in the input plays no part in building the
   * value.
   */
  private val r = Jsonx.formatCaseClass[DiagramDetailsDecentralized]
  // Written out so that AbstractDiagramDetails.r can pick the matching reader
  private val w = Jsonx.formatCaseClass[DiagramDetailsDecentralized]
    .addField("useCentralizedDataReferences", _.useCentralizedDataReferences)
  implicit val formats: Format[DiagramDetailsDecentralized] = Format(r, w)
}

/**
 * Diagram details whose steps refer to the centralized data references listed here.
 */
case class DiagramDetails(
  initialStepId: String,
  initialStepName: String,
  steps: Seq[diagram.Step],
  centralizedDataReferences: Seq[diagram.AbstractCentralizedDataReference],
  annotations: Seq[diagram.Annotation],
  displayGrid: Boolean
) extends AbstractDiagramDetails {
  /**
   * Fixed at true so the written flag routes this JSON back to this reader.
   */
  override val useCentralizedDataReferences: Boolean = true
}

object DiagramDetails {
  /**
   * Mirrors the decentralized pair: the reader takes only constructor fields, and the writer
   * appends the flag, here always true.
   */
  private val r = Jsonx.formatCaseClass[DiagramDetails]
  private val w = Jsonx.formatCaseClass[DiagramDetails]
    .addField("useCentralizedDataReferences", _.useCentralizedDataReferences)
  implicit val formats: Format[DiagramDetails] = Format(r, w)
}

/**
 * A workflow diagram (one version of it): what Arcade and the steps read of a diagram.
 */
trait Diagram {
  def diagramId: String
  def diagramName: String
  def diagramVersion: Int
  /**
   * Either subclass; writing it through the abstract writer keeps the flag that picks the reader.
   */
  def diagramDetails: AbstractDiagramDetails
}
