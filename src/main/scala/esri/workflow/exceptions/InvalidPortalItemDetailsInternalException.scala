package esri.workflow.exceptions

/**
 * Thrown when the details on a portal item are not in a valid json format.  That is the data, metadata, thumbnail
 * or properties are not valid json.
 *
 * This exception should NEVER be used in the web project
 */
class InvalidPortalItemDetailsInternalException(
  message: String = null,
  cause: Throwable = null)
    extends WorkflowInternalException(
      message,
      cause
    )
