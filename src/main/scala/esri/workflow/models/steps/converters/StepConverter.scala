package esri.workflow.models.steps.converters

import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.models.rest.diagram.{AbstractCentralizedDataReference, FeatureServiceDataReference, Step}

import java.util.concurrent.ConcurrentHashMap
import scala.concurrent.Future

/**
 * Rewrites one step's arguments so that they name centralized data references instead of decentralized
 * sources. `dataReferenceFutures` holds, under [[StepConverter.buildPortalItemKey]] keys, the references
 * (or the names of the sources that failed) shared by all steps of the diagram; `spatialCdrs` are the
 * feature-service references made from the diagram's data sources.
 */
trait StepConverter {
  def convertToCentralizedDataReference(step: Step,
                                        dataReferenceFutures: ConcurrentHashMap[String, Future[Either[String, AbstractCentralizedDataReference]]],
                                        spatialCdrs: Seq[FeatureServiceDataReference])
                                       (implicit ctx: RequestContext): Future[ConversionResult]
}

object StepConverter {
  /** Key of a portal item's data reference: the item id and the data source name. */
  def buildPortalItemKey(itemId: String, name: String): String = s"${itemId}_$name"

  /** For steps whose arguments name no data source: the step stays as it is. */
  object Unchanged extends StepConverter {
    override def convertToCentralizedDataReference(step: Step,
                                                   dataReferenceFutures: ConcurrentHashMap[String, Future[Either[String, AbstractCentralizedDataReference]]],
                                                   spatialCdrs: Seq[FeatureServiceDataReference])
                                                  (implicit ctx: RequestContext): Future[ConversionResult] =
      Future.successful(ConversionResult(success = true, stepModified = false, step))
  }
}
