package esri.workflow.models.steps.converters

import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.models.LogWriter
import esri.workflow.models.rest.diagram.{AbstractCentralizedDataReference, FeatureServiceDataReference}
import esri.workflow.models.steps.SetVersionArgs
import esri.workflow.utils.DataSourceArgs
import play.api.libs.json.{JsObject, JsValue, Json, Reads}

import java.util.concurrent.ConcurrentHashMap
import scala.concurrent.{ExecutionContext, Future}

/**
 * Steps that select data sources by portal item id (`selectedSources`): the ids become those of the references made
 * from the diagram's data sources of the same items. An Arcade source stays: it yields item ids in both forms.
 */
class DataSourceStepConverter[A <: DataSourceArgs : Reads](logWriter: LogWriter)(implicit ec: ExecutionContext)
  extends ArgsStepConverter(logWriter) {

  protected def convertArgs(args: JsObject,
                            dataReferenceFutures: ConcurrentHashMap[String, Future[Either[String, AbstractCentralizedDataReference]]],
                            spatialCdrs: Seq[FeatureServiceDataReference])(implicit ctx: RequestContext): Future[JsValue] =
    Future {
      val parsed = args.as[A]
      parsed.selectedSources.map(_.filter(_.trim.nonEmpty)).filter(_.nonEmpty).fold[JsValue](args) { itemIds =>
        Json.toJson(parsed.withSelectedSources(Some(itemIds.flatMap(StepConverter.referenceIds(_, spatialCdrs)).distinct)))
      }
    }
}

/** The set-version step: its `dataSource` item id becomes the id of the reference made from that item. */
class SetVersionStepConverter(logWriter: LogWriter)(implicit ec: ExecutionContext) extends ArgsStepConverter(logWriter) {

  protected def convertArgs(args: JsObject,
                            dataReferenceFutures: ConcurrentHashMap[String, Future[Either[String, AbstractCentralizedDataReference]]],
                            spatialCdrs: Seq[FeatureServiceDataReference])(implicit ctx: RequestContext): Future[JsValue] =
    Future {
      val parsed = args.as[SetVersionArgs]
      parsed.dataSource.filter(_.trim.nonEmpty).fold[JsValue](args) { itemId =>
        Json.toJson(parsed.copy(dataSource = StepConverter.referenceIds(itemId, spatialCdrs).headOption))
      }
    }
}
