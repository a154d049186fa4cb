package esri.workflow.models.da

import esri.workflow.WorkflowConstants.CreateItem.schemaFolder
import esri.workflow.da.featureLayer.{FeatureLayerFactory, RequestContext, StandardIndexable}
import esri.workflow.utils.ConfigUtils
import play.api.Logger
import play.api.libs.json._

import java.nio.file.Paths
import javax.inject.{Inject, Singleton}
import scala.concurrent.{ExecutionContext, Future}

/**
 * Loads the initial rows of a newly created workflow schema service: `initial_data.json` in the schema folder, the
 * rows' attributes by table name.
 */
@Singleton
class DataLoader @Inject()(featureLayerFactory: FeatureLayerFactory, configUtils: ConfigUtils)(implicit ec: ExecutionContext) {
  private val logger = Logger(getClass)
  private val row = new StandardIndexable[JsObject] {}
  private val asIs = OFormat[JsObject](Reads.JsObjectReads, OWrites[JsObject](identity))

  /** False (logged) when a table refuses its rows. */
  def loadData(implicit ctx: RequestContext): Future[Boolean] =
    Future.delegate {
      val data = Json.parse(configUtils.getConfigFile(Paths.get(schemaFolder, "initial_data.json").toString)).as[JsObject]
      Future.traverse(data.fields.toSeq) { case (table, attributes) =>
        featureLayerFactory.getFeatureLayer[JsObject](ctx, table).addFeatures(attributes.as[Seq[JsObject]])(row, asIs)
      }.map(_ => true)
    }.recover { case e =>
      logger.error("Unable to load the initial data", e)
      false
    }
}
