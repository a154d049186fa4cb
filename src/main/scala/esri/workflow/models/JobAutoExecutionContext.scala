/*
 * Holds a job's template ancestry and executed step ids, both defaulting to empty.
 */
package esri.workflow.models

case class JobAutoExecutionContext(jobTemplateAncestry: Seq[String] = Seq.empty[String],
                                   executedStepIds: Seq[String] = Seq.empty[String])
