/*
 * Defines a workflow error for failed token generation, flagged as a bad request.
 */
package esri.workflow.exceptions

case class TokenGenerationException(msg: String)
    extends WorkflowException(msg) with BadRequestException
