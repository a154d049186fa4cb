package esri.workflow.exceptions

/**
 * Thrown when we receive an invalid Email security type code.  See EmailSecurity for valid security types
 * This should be a 0, 1, or 2.  Anything else and this exception is thrown
 *
 * This exception should NEVER be used in the web project
 */
class InvalidEmailSecurityInternalException(
  message: String = null,
  cause: Throwable = null)
    extends WorkflowInternalException(
      message,
      cause
    )
