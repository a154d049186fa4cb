package esri.workflow.utils

import esri.workflow.models.JobProgressRecord

import javax.inject.Singleton

@Singleton
class JobProgressRecordUtils {
  /** The latest record of step `stepId`, if any. */
  def getCurrentStepRecord(jobProgress: LatestJobProgressRecords, stepId: String): Option[JobProgressRecord] =
    jobProgress.records.findLast(_.stepId == stepId)
}
