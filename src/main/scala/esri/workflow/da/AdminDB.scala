package esri.workflow.da

import esri.workflow.WorkflowConstants.CreateItem.schemaFolder
import esri.workflow.WorkflowConstants.FeatureLayerProperties.AdminLayerInfo
import esri.workflow.da.featureLayer.{FeatureLayerFactory, LayerType, RequestContext}
import esri.workflow.utils.ConfigUtils
import play.api.Logger
import play.api.libs.json._

import java.nio.file.Paths
import javax.inject.{Inject, Singleton}
import scala.concurrent.{ExecutionContext, Future}

/**
 * Administration of a workflow item's hosted feature services on the hosting server: ownership-based access control,
 * the schema's layers and tables and the views on them (addToDefinition, see `ViewHelpers`), from the definitions under
 * `WorkflowConstants.CreateItem.schemaFolder`. Each result tells whether the server took the change; a refusal or a
 * failure is logged and gives false.
 */
@Singleton
class AdminDB @Inject()(serverAdminHelper: ServerAdminHelper, viewHelpers: ViewHelpers, configUtils: ConfigUtils,
                        featureLayerFactory: FeatureLayerFactory)(implicit ec: ExecutionContext) {

  private val logger = Logger(getClass)

  private def definition(file: String): JsObject =
    Json.parse(configUtils.getConfigFile(Paths.get(schemaFolder, file).toString)).as[JsObject]

  private def reported(what: String)(result: => Future[Boolean]): Future[Boolean] =
    Future.delegate(result).map { done =>
      if (!done) logger.error(s"The hosting server refused to $what")
      done
    }.recover { case e => logger.error(s"Unable to $what", e); false }

  /** Turns on editor tracking with ownership-based access control: others may query and update features, not delete them. */
  def enableOBAC(layerType: LayerType)(implicit ctx: RequestContext): Future[Boolean] = reported(s"enable OBAC on $layerType") {
    serverAdminHelper.getAdminFeatureServiceDetails(layerType, ctx).flatMap(service =>
      serverAdminHelper.editAdminFeatureService(layerType, service.as[JsObject] + ("editorTrackingInfo" -> Json.obj(
        "enableEditorTracking" -> true, "enableOwnershipAccessControl" -> true, "allowOthersToQuery" -> true,
        "allowOthersToUpdate" -> true, "allowOthersToDelete" -> false)), ctx))
  }

  private def addToDefinition(layerType: LayerType, added: JsObject)(implicit ctx: RequestContext): Future[Boolean] =
    for {
      url <- serverAdminHelper.getAdminFeatureServiceUrl(layerType, ctx)
      reply <- featureLayerFactory.call(s"$url/addToDefinition", ctx, Seq("addToDefinition" -> added.toString), post = true)
    } yield (reply \ "success").asOpt[Boolean].contains(true)

  /** The ids and the database table names of the schema's layers and tables, by name. */
  private def schemaLayers(implicit ctx: RequestContext): Future[(Map[String, Int], Map[String, String])] =
    serverAdminHelper.getAdminFeatureServiceDetails(LayerType.WorkflowSchema, ctx).map { service =>
      val all = Seq("layers", "tables").flatMap(k => (service \ k).asOpt[Seq[JsObject]].getOrElse(Nil)).map(l => (l \ "name").as[String] -> l)
      (all.map { case (name, l) => name -> (l \ "id").as[Int] }.toMap,
        all.flatMap { case (name, l) => (l \ AdminLayerInfo \ "tableName").asOpt[String].map(name -> _) }.toMap)
    }

  /**
   * Adds the views (templates in `views.json`) one after another to the service of `layerType`, up to the first one
   * refused. Where the data store has not registered the geometry columns, a layer view names its geometry field.
   */
  private def addViews(layerType: LayerType, views: Seq[String], viewNameMap: Map[String, String], layerIds: Map[String, Int],
                       nativeSql: Map[String, String], geometryColumnsRegistered: Boolean)(implicit ctx: RequestContext): Future[Boolean] = {
    val templates = definition("views.json")
    val geometryField = Json.obj(AdminLayerInfo -> Json.obj("geometryField" -> Json.obj("name" -> "shape")))
    views.foldLeft(Future.successful(true)) { (before, view) =>
      before.flatMap {
        case false => Future.successful(false)
        case true =>
          val (layers, tables) = viewHelpers.transformAddToDefinitionForViews((templates \ view).as[JsObject], view, viewNameMap,
            ctx.itemId, layerIds, nativeSql.get(view))
          addToDefinition(layerType, Json.obj("tables" -> tables,
            "layers" -> (if (geometryColumnsRegistered) layers else layers.map(_.deepMerge(geometryField)))))
      }
    }
  }

  /**
   * Gives the schema service its layers and tables (`workflow_schema.json`), then adds the views `viewNames` on them to
   * the view service, those that depend on another (`viewDependencies`: view -> dependency) last. With `buildOAuth`
   * (Enterprise, whose data store is PostgreSQL) the job-search views read through native SQL (`ViewHelpers.getNativeSqlMap`).
   */
  def createViews(ctx: RequestContext, buildOAuth: Boolean, viewNames: Seq[String], viewDependencies: Seq[(String, String)],
                  geometryColumnsRegistered: Boolean): Future[Boolean] = {
    implicit val context: RequestContext = ctx
    reported("create the schema and its views") {
      addToDefinition(LayerType.WorkflowSchema, definition("workflow_schema.json")).flatMap {
        case false => Future.successful(false)
        case true => schemaLayers.flatMap { case (ids, tableNames) =>
          addViews(LayerType.WorkflowSchemaView, viewNames.sortBy(v => viewDependencies.exists(_._1 == v)), Map.empty, ids,
            if (buildOAuth) viewHelpers.getNativeSqlMap(tableNames) else Map.empty, geometryColumnsRegistered)
        }
      }
    }
  }

  /** Adds a view of each job location layer (the keys of `layerNameMap`, named by its values) to the locations view service. */
  def createLocationsViews(ctx: RequestContext, layerNameMap: Map[String, String],
                           geometryColumnsRegistered: Boolean): Future[Boolean] = {
    implicit val context: RequestContext = ctx
    reported("add the job location layers to the locations view") {
      schemaLayers.flatMap { case (ids, _) =>
        addViews(LayerType.WorkflowLocationsView, layerNameMap.keys.toSeq, layerNameMap, ids, Map.empty, geometryColumnsRegistered)
      }
    }
  }
}
