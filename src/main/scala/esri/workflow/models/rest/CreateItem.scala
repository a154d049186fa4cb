/*
 * Play JSON request and response models for item creation: parameters with an async flag, and a
 * response whose required status is joined by an optional success flag, item id and error.
 */
package esri.workflow.models.rest

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import esri.workflow.exceptions.ErrorName
import esri.workflow.models.ItemCreationStatus
import play.api.libs.json.{Format, Json}

case class ErrorInfo(message: String = null, name: Option[ErrorName] = None, details: Option[Seq[String]] = None)

object ErrorInfo {
  /**
   * Reading fills absent fields with their defaults, so a missing message becomes null.
   */
  implicit val format: Format[ErrorInfo] = Jsonx.formatCaseClassUseDefaults[ErrorInfo] }

case class CreateItemResponse(success: Option[Boolean] = None, itemId: Option[String] = None, status: ItemCreationStatus, error: Option[ErrorInfo] = None)

object CreateItemResponse { implicit val format: Format[CreateItemResponse] = Json.format[CreateItemResponse] }

case class CreateWorkflowItemParameters(async: Boolean = false)

/**
 * Input without async reads as false.
 */
object CreateWorkflowItemParameters { implicit val reads: Format[CreateWorkflowItemParameters] = Jsonx.formatCaseClassUseDefaults[CreateWorkflowItemParameters] }
