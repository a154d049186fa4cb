package esri.workflow.models.portal

import java.time.Instant

import play.api.libs.json.{Json, Reads}

/**
	* a capability (subscription info) of an organization
	*/
case class OrgCapability(id: String,
												 status: String,
												 endDate: Instant)

object OrgCapability {
	/**
	 * All three fields are required; a missing one fails validation.
	 */
	implicit val read: Reads[OrgCapability] = Json.reads[OrgCapability]
}
