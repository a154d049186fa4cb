/*
 * Four-part version sequences, each marking the schema version at which a feature appeared;
 * `private[utils]` limits their use to this package.
 */
package esri.workflow.utils

object SchemaUpgraderVersions {
  private[utils] val version_with_log_table = Seq(11, 2, 0, 1)
  private[utils] val version_with_allow_access_via_trust_key = Seq(11, 2, 0, 3)
  private[utils] val version_with_relationships = Seq(11, 2, 0, 4)
  private[utils] val version_with_step_lookup = Seq(11, 3, 0, 1)
  private[utils] val version_with_nativeSql_job_search_views = Seq(11, 3, 0, 2)
  private[utils] val version_with_typeKeywords = Seq(11, 3, 0, 3)
  private[utils] val version_with_obac_editor_tracking = Seq(25, 2, 0, 0)
}
