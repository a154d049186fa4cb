package esri.workflow.models.steps

import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.models.LogDetails
import esri.workflow.models.portal.OrgInfo
import esri.workflow.models.rest.diagram.AbstractCentralizedDataReference

/**
 * What a step runs on: the job and step, the caller's session and the workflow item.
 * `centralizedDataReferences` are those of the job's diagram when it uses them.
 */
case class StepExecutionInfo(jobId: String,
                             stepId: String,
                             orgInfo: OrgInfo,
                             usesCentralizedDataReferences: Boolean,
                             itemId: String,
                             itemOrgId: String,
                             schemaVersion: Seq[Int] = Nil,
                             centralizedDataReferences: Seq[AbstractCentralizedDataReference] = Nil) {

  /** The request context of the workflow item with the session's (current) token. */
  def asContext: RequestContext = RequestContext(orgInfo.token, itemId, itemOrgId, schemaVersion)

  def asLogDetails: LogDetails = LogDetails(Some(jobId), Some(stepId))
}
