/*
 * Holds a job step's assignment answer and optional comment, readable and writable as JSON through
 * the derived format.
 */
package esri.workflow.actors

import play.api.libs.json._

object AdvancedAssignmentResponse {implicit val format: Format[AdvancedAssignmentResponse] = Json.format[AdvancedAssignmentResponse]}
case class AdvancedAssignmentResponse (jobId:String,stepId:String,assignmentResponse:String, comment:Option[String]) extends StepResponseMessage
