package esri.workflow.da

import esri.workflow.da.featureLayer.{FeatureLayerFactory, LayerType, RequestContext}

import javax.inject.{Inject, Singleton}
import scala.concurrent.{ExecutionContext, Future}

/**
 * Administration of a workflow item's hosted feature services: ownership-based access control and the view layers
 * (addToDefinition, see `ViewHelpers`).
 */
@Singleton
class AdminDB @Inject()(featureLayerFactory: FeatureLayerFactory)(implicit ec: ExecutionContext) {

  def enableOBAC(layerType: LayerType)(implicit ctx: RequestContext): Future[Boolean] = ???

  /** Adds the views `viewNames` to the view service, each `(view, dependency)` pair after its dependency; OAuth views when `buildOAuth`. */
  def createViews(ctx: RequestContext, buildOAuth: Boolean, viewNames: Seq[String], viewDependencies: Seq[(String, String)],
                  geometryColumnsRegistered: Boolean): Future[Boolean] = ???

  /** Adds the location layers, named by `layerNameMap`, to the locations view service. */
  def createLocationsViews(ctx: RequestContext, layerNameMap: Map[String, String],
                           geometryColumnsRegistered: Boolean): Future[Boolean] = ???
}
