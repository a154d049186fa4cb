package esri.workflow.models.da

import play.api.libs.json.{Format, Json}

/**
 * A version a job works on, as kept in the job's `activeVersions`. `fingerprint` is the hash of
 * `VersionDetails.getFingerprint` for versions the workflow administers.
 */
case class DataStoreActiveVersion(name: String,
                                  url: String,
                                  privateUrl: Option[String],
                                  layerItemId: String,
                                  versionId: String,
                                  fingerprint: Option[String],
                                  isCreatedByWorkflow: Boolean,
                                  replicaName: Option[String],
                                  replicaId: Option[String],
                                  replicaLocation: Option[String],
                                  proReplicaLocation: Option[String]) extends VersionDetails

object DataStoreActiveVersion {
  implicit val format: Format[DataStoreActiveVersion] = Json.format[DataStoreActiveVersion]
}
