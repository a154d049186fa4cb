package esri.workflow.models.steps.converters

import esri.workflow.da.featureLayer.{FeatureLayerFactory, RequestContext}
import esri.workflow.exceptions.WorkflowException
import esri.workflow.models.LogWriter
import esri.workflow.models.portal.PortalContentClient
import esri.workflow.models.rest.PortalType
import esri.workflow.models.rest.diagram.{AbstractCentralizedDataReference, CentralizedDataReferencePortalItemInfo, FeatureServiceDataReference, FeatureServiceDataReferenceCapabilities}
import esri.workflow.models.steps.{AdvancedAssignmentArgsDecentralized, FeatureLayerTableDefinition, FeatureLayerTableDefinitionDecentralized, SpatialAssignmentOptions}
import esri.workflow.utils.WMXStringUtils
import play.api.Logger
import play.api.libs.json.{JsObject, JsValue, Json}

import java.util.concurrent.ConcurrentHashMap
import scala.concurrent.{ExecutionContext, Future}

/**
 * The advanced assignment step: the layer of its spatial data (`existingData`, a portal item and a layer id) becomes a
 * feature-service reference and a numeric layer id. The reference is shared under the item id and the layer's alias;
 * an item of the current portal is validated like a data source (its URL, then the service's capabilities) and stays
 * unvalidated when either lookup fails; an item of another portal is not validated.
 */
class AdvancedAssignmentStepConverter(portalContentClient: PortalContentClient, featureLayerFactory: FeatureLayerFactory,
                                      stringUtils: WMXStringUtils, logWriter: LogWriter)(implicit ec: ExecutionContext)
  extends ArgsStepConverter(logWriter) {

  private val logger = Logger(getClass)

  protected def convertArgs(args: JsObject,
                            dataReferenceFutures: ConcurrentHashMap[String, Future[Either[String, AbstractCentralizedDataReference]]],
                            spatialCdrs: Seq[FeatureServiceDataReference])(implicit ctx: RequestContext): Future[JsValue] = {
    val spatialData = args.as[AdvancedAssignmentArgsDecentralized].spatialData
    spatialData.flatMap(s => s.existingData.map(s.assignedType -> _)).fold(Future.successful[JsValue](args)) {
      case (assignedType, layer) =>
        val layerId = layer.layerId.toInt
        dataReferenceFutures.computeIfAbsent(StepConverter.buildPortalItemKey(layer.itemId, layer.tableAlias),
          (_: String) => reference(layer)).map {
          case Right(cdr) => args + ("spatialData" -> Json.toJson(SpatialAssignmentOptions(assignedType,
            Some(FeatureLayerTableDefinition(cdr.id, layerId, layer.linkId)))))
          case Left(name) => throw new WorkflowException(s"No data reference for $name")
        }
    }
  }

  private def reference(layer: FeatureLayerTableDefinitionDecentralized)
                       (implicit ctx: RequestContext): Future[Either[String, AbstractCentralizedDataReference]] = {
    def unvalidated[T](msg: String): PartialFunction[Throwable, Option[T]] = { case t =>
      logger.warn(msg, t)
      logWriter.logWarn(msg, t)(ctx)
      None
    }
    val capabilities: Future[Option[Seq[FeatureServiceDataReferenceCapabilities]]] =
      if (layer.portalType != PortalType.Current) Future.successful(None)
      else for {
        url <- portalContentClient.getItem(layer.itemId, ctx.token).map(_.url)
          .recover(unvalidated(s"Unable to retrieve portal details for item ${layer.itemId}"))
        found <- url.fold(Future.successful(Option.empty[Seq[FeatureServiceDataReferenceCapabilities]]))(url =>
          featureLayerFactory.getFeatureServiceCapabilities(url).map(Option(_))
            .recover(unvalidated("Received error when getting feature service capabilities")))
      } yield found
    capabilities.map(found => Right(FeatureServiceDataReference(stringUtils.uniqueId(), layer.tableAlias,
      isValidated = found.nonEmpty, Some(found.getOrElse(Nil)),
      CentralizedDataReferencePortalItemInfo(layer.itemId, Some(layer.portalType), layer.portalUrl))))
  }
}
