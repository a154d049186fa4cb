package esri.workflow.utils

import esri.workflow.da.featureLayer.RequestContextUnknownSchema
import esri.workflow.utils.arcgisClient.ArcGISClient
import play.api.Logger
import play.api.libs.json.JsObject

import javax.inject.{Inject, Singleton}
import scala.concurrent.{ExecutionContext, Future}

/** Licences of an organization, from the portal's record of its purchases (`portals/<orgId>/purchases`). */
@Singleton
class LicensingUtils @Inject()(client: ArcGISClient)(implicit ec: ExecutionContext) {
  private val logger = Logger(this.getClass)
  private val advancedEntitlement = "workflowAdvanced"

  /** Whether the organization of the workflow item holds the advanced licence; `false` when the portal cannot tell. */
  def hasAdvancedLicense(ctx: RequestContextUnknownSchema): Future[Boolean] =
    client.portal(s"portals/${ctx.itemOrgId}/purchases", Seq("token" -> ctx.token)).map { json =>
      (json \ "purchases").asOpt[Seq[JsObject]].getOrElse(Nil)
        .exists(p => (p \ "provision" \ "orgEntitlements" \ "entitlements" \ advancedEntitlement).isDefined)
    }.recover { case e: Exception =>
      logger.warn(s"Unable to read the licences of organization ${ctx.itemOrgId}", e)
      false
    }
}
