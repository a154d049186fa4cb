package esri.workflow.exceptions

/**
 * Marker trait for exceptions caused by the client's request.
 */
trait BadRequestException
