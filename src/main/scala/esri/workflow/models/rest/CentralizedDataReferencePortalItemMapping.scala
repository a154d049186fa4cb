/*
 * Links a centralized data reference, identified by id and optional alias, to a target portal
 * item, with optional source-portal details; the companion object supplies its Play JSON format.
 */
package esri.workflow.models.rest

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

object CentralizedDataReferencePortalItemMapping
{

  /**
   * Derived from the case class fields by Jsonx, so a Format for PortalType must be implicitly in
   * scope.
   */
  implicit val format: Format[CentralizedDataReferencePortalItemMapping] = Jsonx.formatCaseClass[CentralizedDataReferencePortalItemMapping]

}

/**
 * Only the alias, the reference id and the target item id lack defaults, so callers must always
 * supply them.
 */
case class CentralizedDataReferencePortalItemMapping (
	centralizedDataReferenceAlias: Option[String],
	centralizedDataReferenceId: String,
	sourcePortalType: Option[PortalType] = None,
	sourcePortalItemId: Option[String] = None,
	targetPortalItemId: String,
	sourcePortalUrl: Option[String] = None,
	targetPortalUrl: Option[String] = None
) extends CentralizedDataReferenceMapping with PortalItemMapping
