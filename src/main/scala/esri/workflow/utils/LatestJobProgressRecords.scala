package esri.workflow.utils

import esri.workflow.models.JobProgressRecord

/** The latest progress record of each step of a job. */
case class LatestJobProgressRecords(records: Seq[JobProgressRecord])
