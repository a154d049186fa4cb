package esri.workflow.models.da

import play.api.libs.json.Json

/**
 * What identifies a job's branch version and its replica; shared by the stored and the REST form of a version.
 */
trait VersionDetails {
  def name: String
  def url: String
  def privateUrl: Option[String]
  def layerItemId: String
  def versionId: String
  def replicaName: Option[String]
  def replicaId: Option[String]
  def replicaLocation: Option[String]
  def proReplicaLocation: Option[String]
}

object VersionDetails {
  /**
   * The text a version's fingerprint hash is made of: every shared field, name included, so the same version gives
   * the same text in either form, and a rename gives another.
   */
  def getFingerprint(v: VersionDetails): String = Json.stringify(Json.obj(
    "name" -> v.name,
    "url" -> v.url,
    "privateUrl" -> v.privateUrl,
    "layerItemId" -> v.layerItemId,
    "versionId" -> v.versionId,
    "replicaName" -> v.replicaName,
    "replicaId" -> v.replicaId,
    "replicaLocation" -> v.replicaLocation,
    "proReplicaLocation" -> v.proReplicaLocation
  ))
}
