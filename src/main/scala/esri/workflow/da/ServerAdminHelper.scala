package esri.workflow.da

import javax.inject.{Inject, Singleton}

import esri.workflow.WorkflowConstants
import esri.workflow.da.featureLayer._
import esri.workflow.models.LogWriter
import esri.workflow.utils.JsonHelpers._
import esri.workflow.utils.PortalTokenHelper
import esri.workflow.utils.arcgisClient.ArcGISClient
import play.api.Logger
import play.api.libs.json.{JsObject, _}

import scala.concurrent.{ExecutionContext, Future}

@Singleton
class ServerAdminHelper @Inject()(
  hostingServerUrlProvider: HostingServerUrlProvider,
  wsClient: ArcGISClient,
  credentialProvider: CredentialProvider,
  portalTokenHelper: PortalTokenHelper,
  logWriter: LogWriter)(implicit ec: ExecutionContext) {

  implicit private val logger: Logger = Logger(this.getClass)

  /**
   * Lazy, so the root is read from the provider on first use, not at construction.
   */
  lazy private val serviceRoot = hostingServerUrlProvider.serviceRoot

  /**
   * Get the schema name
   * @param ctx The request context
   * @param layerType The layer type
   * @return The schema name
   */
  private def getSchemaName(ctx: RequestContextBase, layerType: LayerType): String =
    // The app item id is appended after an underscore, so each app instance gets its own service
    // per layer type.
    layerType match {
      case LayerType.WorkflowSchema => s"${WorkflowConstants.schemaBaseName}_${ctx.itemId}"
      case LayerType.WorkflowSchemaView => s"${WorkflowConstants.viewSchemaBaseName}_${ctx.itemId}"
      case LayerType.WorkflowLocationsView => s"${WorkflowConstants.locationsViewBaseName}_${ctx.itemId}"
    }

  /**
   * Get the admin feature service Url for the specified layer and app instance
   * @param layerType The layer type
   * @param ctx The request context
   * @return The admin feature service Url
   */
  private[da] def getAdminFeatureServiceUrl(layerType: LayerType, ctx: RequestContext): Future[String] = {
    val schemaName = getSchemaName(ctx, layerType)

    for {
      // Gives "<adminBase>/<serviceRoot>/<schemaName>.FeatureServer"; an itemId of "abc" for the
      // schema layer gives a schema name of "<schemaBaseName>_abc".
      baseAdminUrl <- hostingServerUrlProvider.getHostingServerAdminBaseUrl(refererOption = Some(ctx.itemOrgId), tokenOption = Some(ctx.token))
    } yield s"$baseAdminUrl/$serviceRoot/$schemaName.FeatureServer"
  }

  /**
   * Get the admin feature service details for the specified layer and app instance
   * @param layerType The layer type
   * @param ctx The request context
   * @return The admin feature service details
   */
  private[da] def getAdminFeatureServiceDetails(layerType: LayerType, ctx: RequestContext): Future[JsValue] = {
    for {
      adminUrl <- getAdminFeatureServiceUrl(layerType, ctx)
      request <- wsClient.url(adminUrl)

      headers <- credentialProvider.getAuthHeaders(Some(ctx.token),
        x => portalTokenHelper.getHostingServerToken(ctx.itemOrgId, x)())

      response <- request.withQueryStringParameters("f" -> "json")
        .addHttpHeaders(headers:_*).get()
    } yield {
      response.json.getCheckedJson
    }
  }

  /**
   * Edit the admin feature service
   * @param layerType The layer type
   * @param edits The feature service edits
   * @param ctx The request context
   * @return Whether the edit reported success
   */
  private[da] def editAdminFeatureService(layerType: LayerType, edits: JsObject, ctx: RequestContext): Future[Boolean] = {
    // The whole updated service definition goes as a JSON string in the "service" form field, so
    // existing framework properties are kept alongside the added flag.
    val data = Map("f" -> Seq("json"), "service" -> Seq(edits.toString()))
    logger.trace(s"New feature service definition: $data")

    for {
      adminUrl <- getAdminFeatureServiceUrl(layerType, ctx)
      request <- wsClient.url(adminUrl + "/edit")

      headers <- credentialProvider.getAuthHeaders(Some(ctx.token),
        x => portalTokenHelper.getHostingServerToken(ctx.itemOrgId, x)())

      response <- request.withQueryStringParameters("f" -> "json")
        .addHttpHeaders(headers:_*)
        .post(data)
    } yield {
      val result = (response.json \ "status").validate[String]
      // Only a status of exactly "success" counts; any other status string yields false.
      result.handleJsError == "success"
    }
  }

  /**
   * Enable web app access to the service layers
   * @param ctx The request context
   * @return Whether all layers were updated; false if any step failed
   */
  def enableAccessViaTrustKey(ctx: RequestContext): Future[Boolean] = {
    val layers = Seq(LayerType.WorkflowSchema, LayerType.WorkflowSchemaView)
    // Both layers are fetched and edited concurrently, and a failure in either fails the combined
    // future.
    Future.sequence(layers.map(layer => {
      for {
        fsDetails <- getAdminFeatureServiceDetails(layer, ctx)

        _ = logger.trace(s"Feature service details: $fsDetails")

        // Get the framework props
        frameworkProperties = (fsDetails \ "frameworkProperties").asOpt[JsObject]
          .getOrElse(JsObject.empty)

        // Update the properties
        updatedFrameworkProperties = frameworkProperties + ("allowAccessViaTrustKey" -> JsString("true"))

        // Update the fs details with the properties
        updatedFsDetails = fsDetails.as[JsObject] + ("frameworkProperties" -> updatedFrameworkProperties)

        // Update the feature service
        updateResult <- editAdminFeatureService(layer, updatedFsDetails, ctx)
      } yield updateResult
    })).recover({
      case e: Throwable =>
        val msg = "Received error while enabling access via trust key"
        logger.error(msg, e)
        logWriter.logError(msg, e)(ctx)
        // Any failure in either layer, including a details response that is not a JSON object,
        // collapses to Seq(false) so the method returns false rather than failing; the error is
        // logged, not rethrown.
        Seq(false)
    }).map(results => results.forall(result => result))
  }
}
