package esri.workflow.models.da.diagram

import esri.workflow.da.featureLayer.{FeatureLayerFactory, RequestContext}
import esri.workflow.exceptions.{InvalidDiagramException, WorkflowInternalException}
import esri.workflow.models.LogWriter
import esri.workflow.models.portal.PortalContentClient
import esri.workflow.models.rest.PortalType
import esri.workflow.models.rest.diagram.{AbstractCentralizedDataReference, CentralizedDataReferencePortalItemInfo, DataSourceDecentralized, FeatureServiceDataReference, FeatureServiceDataReferenceCapabilities, Step, UpgradedDiagramResponse}
import esri.workflow.models.steps.converters.{ConversionResult, StepConverter, StepConverterFactory}
import esri.workflow.utils.WMXStringUtils
import org.apache.pekko.stream.Materializer
import org.apache.pekko.stream.scaladsl.{Sink, Source}
import play.api.Logger

import java.util.concurrent.ConcurrentHashMap
import javax.inject.{Inject, Singleton}
import scala.concurrent.{ExecutionContext, Future}
import scala.jdk.CollectionConverters.CollectionHasAsScala

@Singleton
class DiagramConverter @Inject()(
                                  val stepConverterFactory: StepConverterFactory,
                                  val stringUtils: WMXStringUtils,
                                  val featureLayerFactory: FeatureLayerFactory,
                                  val portalContentClient: PortalContentClient,
                                  val logWriter: LogWriter
                                )(
                                  implicit val ec: ExecutionContext,
                                  val mat: Materializer
                                ) {

  private val logger: Logger = Logger(this.getClass)

  /**
   * Get (and validate) a centralized data reference for the given decentralized data source. If one has already been retrieved/validated for the given data source,
   * it is retrieved from @dataReferenceFutures instead of a new one being created.
   *
   * @param dataSource           the decentralized data source
   * @param dataReferenceFutures the map of portal item keys and the futures of their data reference conversion results
   * @return A [[Future]] containing either:
   *         - Left: the name of the item that failed validation
   *         - Right: the [[AbstractCentralizedDataReference]] that was generated for the given data source
   */
  private def processSpatialDataSource(dataSource: DataSourceDecentralized, dataReferenceFutures: ConcurrentHashMap[String, Future[Either[String, AbstractCentralizedDataReference]]])
                              (implicit ctx: RequestContext): Future[Either[String, AbstractCentralizedDataReference]] = {
    val maybeId = stringUtils.getItemId(dataSource.url)
    maybeId.map { id =>
      val key = StepConverter.buildPortalItemKey(id, dataSource.getName)
      // Keyed by item ID plus data source name, so each distinct pair is fetched and validated
      // once. The cached future is shared by every data source and step that resolves to the same
      // key.
      dataReferenceFutures.computeIfAbsent(key, (_: String) => for {
        // A failed portal lookup becomes None instead of a failed future. The data source still
        // yields a reference, just an unvalidated one.
        fsUrl <- portalContentClient.getItem(id, ctx.token).map(_.url).recover {
          case t =>
            val msg = s"Unable to retrieve portal details for item $id"
            logger.warn(msg, t)
            logWriter.logWarn(msg, t)(ctx)
            None
        }
        (capabilities, isValidated) <- fsUrl.map(url => featureLayerFactory.getFeatureServiceCapabilities(url).map(capabilities => (capabilities, true)).recover {
          case t =>
            val msg = "Received error when getting feature service capabilities"
            logger.warn(msg, t)
            logWriter.logWarn(msg, t)(ctx)
            (Nil, false)
        }).getOrElse(Future.successful((Nil, false)))
      } yield {
        val portalItem = CentralizedDataReferencePortalItemInfo(itemId = id, portalType = Some(PortalType.Current), portalUrl = None)
        val fsDataReference = FeatureServiceDataReference(id = stringUtils.uniqueId(), alias = dataSource.getName, isValidated = isValidated, capabilities = Some(capabilities), portalItem = portalItem)
        Right(fsDataReference)
      })
    }.getOrElse {
      val msg = s"Unable to determine item ID for ${dataSource.url}"
      logger.error(msg)
      logWriter.logError(msg)(ctx)
      // Only this path yields Left, and it is never stored in the map. Its name appears only in
      // the failed data source list.
      Future.successful(Left(dataSource.getName))
    }
  }

  private def processStep(step: Step, spatialCdrs: Seq[FeatureServiceDataReference], dataReferenceFutures: ConcurrentHashMap[String, Future[Either[String, AbstractCentralizedDataReference]]])(implicit ctx: RequestContext): Future[ConversionResult] = {
    val stepType = step.action.actionType
    val stepConverter = stepConverterFactory.buildConverter(stepType)
    stepConverter.convertToCentralizedDataReference(step, dataReferenceFutures, spatialCdrs)
  }

  def buildUpgradedDiagramWithCdrs(diagram: DataStoreWorkflowDiagram)(implicit ctx: RequestContext): Future[UpgradedDiagramResponse] = {
    if (diagram.diagramDetails.useCentralizedDataReferences) {
      // simply return the original diagram if it has already been upgraded
      Future.successful(UpgradedDiagramResponse(diagram, Nil, Nil, Nil, Nil))
    }
    else {
      val stepSource = Source(diagram.diagramDetails.steps)
      val spatialSource = Source(diagram.diagramDetails match {
        case x: DiagramDetailsDecentralized => x.dataSources
        case _: DiagramDetails =>
          // We check above that it's unconverted, and unconverted diagrams should always only contain decentralized
          // data sources
          throw new WorkflowInternalException("Upgrading a CDR diagram")
      })
      val dataReferenceFutures = new ConcurrentHashMap[String, Future[Either[String, AbstractCentralizedDataReference]]]
      for {
        // we have to convert data sources first because we keep track of validated ones and pass the info to the step
        // conversions
        spatialCDRConversionResults <- spatialSource.mapAsync(20)(processSpatialDataSource(_, dataReferenceFutures)).runWith(Sink.seq[Either[String, AbstractCentralizedDataReference]])
        // successfully generated feature service CDRs that are unvalidated or support branch versioning
        spatialCdrs = spatialCDRConversionResults
          .collect { case Right(x) => x }
          .collect { case x: FeatureServiceDataReference => x }
          .filter(x => !x.isValidated || x.capabilities.exists(_.contains(FeatureServiceDataReferenceCapabilities.SupportsBranchVersioning)))
        _ = logger.trace("Successfully converted spatial data sources: " + spatialCdrs.map(_.getName) + " ")
        // convert all steps that use spatial data
        conversionResults <- stepSource.mapAsync(20)(processStep(_, spatialCdrs, dataReferenceFutures)).runWith(Sink.seq)
        // get the results of any pending data source validation work
        dataReferenceConversionResults <- Future.sequence(dataReferenceFutures.values().asScala)
      } yield {
        val (successConversions, failedConversions) = conversionResults.partition(_.success)
        // Left values are the names of failed data sources. All Right values are reported as
        // modified, including those filtered out of spatialCdrs.
        val (failedDataSourceNames, modifiedDataSources) = spatialCDRConversionResults.partitionMap(identity)
        val modifiedStepIds = successConversions.filter(_.stepModified).map(_.convertedStep.id)
        val failedStepIds = failedConversions.map(_.convertedStep.id)

        val oldDetails = diagram.diagramDetails

        // ensure that we maintain the original step order after the concurrent processing
        val convertedSteps = conversionResults.map(_.convertedStep)
        // Throws if a converter returned a step whose ID has no match. With duplicate IDs, find
        // returns the first match for each.
        val newSteps = oldDetails.steps.map(oldStep => convertedSteps.find(_.id == oldStep.id).getOrElse(
          throw InvalidDiagramException(s"Could not find converted step ${oldStep.id}")
        ))

        val newDiagramDetails = DiagramDetails(
          oldDetails.initialStepId,
          oldDetails.initialStepName,
          newSteps,
          dataReferenceConversionResults.collect { case Right(value) => value }.toSeq,
          oldDetails.annotations,
          oldDetails.displayGrid
        )

        val newDiagram = diagram.copy(
          diagramDetails = newDiagramDetails
        )

        UpgradedDiagramResponse(newDiagram, modifiedStepIds, failedStepIds, modifiedDataSources.map(_.alias), failedDataSourceNames)
      }
    }
  }
}
