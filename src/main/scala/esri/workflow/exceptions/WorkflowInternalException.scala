package esri.workflow.exceptions

/**
 * An exception which is never meant to leave the workflow project.  That is it will be caught
 * and handled within the workflow project so as not to leak out to clients
 *
 * This exception should NEVER be used in the web project
 */
class WorkflowInternalException(msg: String = null, cause: Throwable = null) extends RuntimeException(msg, cause)
