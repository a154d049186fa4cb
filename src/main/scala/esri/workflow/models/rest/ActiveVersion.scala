package esri.workflow.models.rest

import esri.workflow.models.da.VersionDetails
import play.api.libs.json.{Format, Json}

/**
 * A branch version (and the replica made from it, if any) a job works on, as step arguments and REST carry it.
 */
case class ActiveVersion(name: String,
                         url: String,
                         privateUrl: Option[String],
                         layerItemId: String,
                         versionId: String,
                         replicaName: Option[String],
                         replicaId: Option[String],
                         replicaLocation: Option[String],
                         proReplicaLocation: Option[String]) extends VersionDetails

object ActiveVersion {
  implicit val format: Format[ActiveVersion] = Json.format[ActiveVersion]
}
