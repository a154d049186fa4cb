/*
 * Immutable message bundling job info pairs of a string and an optional string, a username and the
 * request context.
 */
package esri.workflow.actors

import esri.workflow.da.featureLayer.RequestContext

case class BatchJobCreationHistoryMessage(jobInfo: Seq[(String, Option[String])], username: String,
                                          ctx: RequestContext)
