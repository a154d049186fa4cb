/*
 * Works out which data sources of a job's workflow diagram a step acts on, for both decentralized
 * diagrams (sources keyed by the portal item id taken from their URL) and centralized diagrams
 * (feature service references keyed by their own id). The main selection prefers a trimmed Arcade
 * expression, then explicit selected ids, and otherwise takes every diagram source. It can then
 * drop sources whose portal item already has an active job version. The file also validates
 * version names, fetches a source's portal item URLs asynchronously and checks reference
 * capabilities, while DataSourceArgs serializes step arguments by their runtime type.
 */
package esri.workflow.utils

import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.exceptions.{ErrorName, InvalidArgumentException, PortalException}
import esri.workflow.models.LogWriter
import esri.workflow.models.arcade.{ArcadeParseMode, ArcadeParser}
import esri.workflow.models.da.DataStoreJob
import esri.workflow.models.da.diagram.{DataStoreWorkflowDiagram, DiagramDetails, DiagramDetailsDecentralized, JobDiagram}
import esri.workflow.models.portal.{PortalContentClient, User}
import esri.workflow.models.rest.PortalType.Current
import esri.workflow.models.rest.diagram._
import esri.workflow.models.steps.{ClaimVersionArgs, CreateReplicaArgs, CreateVersionArgs, ReconcileAndPostArgs}
import esri.workflow.models.steps.dataQualityRules.DataQualityRulesArgs
import esri.workflow.models.geo.GPFeatureRecordSetLayerImplicits._
import org.apache.commons.lang3.StringUtils
import play.api.Logger
import play.api.libs.json.{Json, Writes}

import javax.inject.Inject
import scala.concurrent.{ExecutionContext, Future}

/**
 * Shared by step argument types that pick data sources; when both fields are set, a non-blank
 * arcadeSource wins over selectedSources during selection.
 */
trait DataSourceArgs {

  val selectedSources: Option[Seq[String]]
  val arcadeSource: Option[String]

  def withSelectedSources(newSources: Option[Seq[String]]): DataSourceArgs

}

object DataSourceArgs {

  /**
   * Dispatches on the runtime type; only these five argument classes are matched, so any other
   * implementation raises a MatchError when written. CreateVersionArgs is written with its
   * centralized-diagram writer.
   */
  implicit val w: Writes[DataSourceArgs] = Writes[DataSourceArgs] {
    case w: ClaimVersionArgs => Json.toJson(w)
    case w: CreateReplicaArgs => Json.toJson(w)
    case w: CreateVersionArgs => Json.toJson(w)(CreateVersionArgs.writeCentralizedDiagramArgs)
    case w: ReconcileAndPostArgs => Json.toJson(w)
    case w: DataQualityRulesArgs => Json.toJson(w)
  }

}

class DataSourceUtils @Inject()(arcadeParser: ArcadeParser, stringUtils: WMXStringUtils, logWriter: LogWriter, contentClient: PortalContentClient, implicit val ec: ExecutionContext) {

  private val logger: Logger = Logger(this.getClass)

  /**
   * Decentralized diagrams search all their data sources, centralized ones only feature service
   * references; the first source whose name equals dsName is returned, or None.
   */
  def getDataSourceByName(diagram: JobDiagram, dsName: String): Option[AbstractDataSource] = diagram.diagramDetails match {
    case d: DiagramDetailsDecentralized =>
      d.dataSources.find(_.getName == dsName)
    case d: DiagramDetails =>
      d.centralizedDataReferences.collect{ case fs: FeatureServiceDataReference => fs }.find(_.getName == dsName)
  }

  def getDataSources(diagram: DataStoreWorkflowDiagram): Seq[AbstractDataSource] = diagram.diagramDetails match {
    case d: DiagramDetailsDecentralized =>
      d.dataSources.toSeq
    case d: DiagramDetails =>
      d.centralizedDataReferences.collect{ case fs: FeatureServiceDataReference => fs}
  }

  /**
   * Drops the third tuple element, because with excludeJobDataSources set to false it is always
   * false.
   */
  def getDataSources(job: DataStoreJob, diagram: JobDiagram, args: DataSourceArgs, user: User, jobProgress: LatestJobProgressRecords,
                     ctx: RequestContext): (Map[String, AbstractDataSource], Int) = {
    val result: (Map[String, AbstractDataSource], Int, Boolean) = getDataSourcesInternal(job, diagram, args, user, jobProgress, excludeJobDataSources = false, ctx)
    (result._1, result._2)
  }

  /**
   * The Boolean is true when at least one requested source was removed because the job already has
   * an active version on its portal item.
   */
  def getDataSourcesNotInJob(job: DataStoreJob, diagram: JobDiagram, args: DataSourceArgs, user: User, jobProgress: LatestJobProgressRecords,
                             ctx: RequestContext): (Map[String, AbstractDataSource], Int, Boolean) = {
    getDataSourcesInternal(job, diagram, args, user, jobProgress, excludeJobDataSources = true, ctx)
  }

  /**
   * Returns the chosen sources, a count of what was requested and an exclusion flag. For example,
   * selectedSources Seq("a", " ", "b") gives ids {a, b} and count 2, even if only "a" matches and
   * the map holds one entry.
   */
  private def getDataSourcesInternal(job: DataStoreJob, diagram: JobDiagram, args: DataSourceArgs, user: User, jobProgress: LatestJobProgressRecords, excludeJobDataSources: Boolean,
                                     ctx: RequestContext): (Map[String, AbstractDataSource], Int, Boolean) = {

    // A missing or whitespace-only expression becomes empty, so the selected-sources branch is
    // tried next.
    val arcadeSource = args.arcadeSource.map(_.trim()).getOrElse("")
    // Blank ids are dropped and duplicates collapse in the Set, so the count reflects distinct
    // non-blank ids.
    val selectedSourceIds = args.selectedSources.getOrElse(Seq.empty[String]).filter(source => !StringUtils.isBlank(source)).toSet

    val dataSources: Seq[AbstractDataSource] = diagram.diagramDetails match {
      case d: DiagramDetailsDecentralized =>
        d.dataSources.toSeq
      case d: DiagramDetails =>
        d.centralizedDataReferences.collect{ case fs: FeatureServiceDataReference => fs }
    }

    // Returns count 0 before any Arcade parsing, so an empty diagram never raises a not-found
    // error.
    if (dataSources.isEmpty) {
      return (Map.empty[String, AbstractDataSource], dataSources.size, false)
    }

    val result = if (!StringUtils.isBlank(arcadeSource)) {
      // Use arcade parser to find data sources
      val parsedPortalItemIds = parseArcade(arcadeSource, job, diagram, jobProgress, user, ctx).toSet
      // Arcade yields portal item ids; centralized diagrams translate them to reference ids, and
      // item ids with no reference are silently dropped, while the count still uses the
      // untranslated set.
      val parsedSourceIds = diagram.diagramDetails match {
        case _: DiagramDetailsDecentralized =>
          parsedPortalItemIds
        case d: DiagramDetails =>
          val fsCdrs = d.centralizedDataReferences.collect { case fs: FeatureServiceDataReference => fs }
          parsedPortalItemIds.flatMap(portalItemId => fsCdrs.find(_.portalItem.itemId == portalItemId).map(_.id))
      }
      logger.debug(s"Arcade parsed sources: ${parsedSourceIds.mkString(", ")}")

      val matchingDataSources = getMatchingDataSources(dataSources, parsedSourceIds, ctx)
      logger.debug(s"Matching data sources: ${matchingDataSources.mkString(", ")}")
      // An error is raised only when nothing matches; a partial match is accepted and the missing
      // ids go unreported.
      if (matchingDataSources.isEmpty) {
        val errorMsg = s"No matching data sources found for arcade expression: $arcadeSource"
        logger.warn(errorMsg)
        logWriter.logWarn(errorMsg)(RequestContext.ctxToCtxUnknownSchema(ctx))
        throw InvalidArgumentException.fromName(ErrorName.DataSourceNotFoundArcade, Some(Seq(arcadeSource)))
      }
      (matchingDataSources, parsedPortalItemIds.size)
    } else if (selectedSourceIds.nonEmpty) {
      logger.debug(s"Selected sources: ${selectedSourceIds.mkString(", ")}")

      val matchingDataSources = getMatchingDataSources(dataSources, selectedSourceIds, ctx)

      logger.debug(s"Matching data sources: ${matchingDataSources.mkString(", ")}")
      if (matchingDataSources.isEmpty) {
        val missingSelectSources = selectedSourceIds.mkString(", ")
        val errorMsg = s"No matching data sources found for selected sources: $missingSelectSources"
        logger.warn(errorMsg)
        logWriter.logWarn(errorMsg)(RequestContext.ctxToCtxUnknownSchema(ctx))
        throw InvalidArgumentException.fromName(ErrorName.DataSourceNotFoundSelectedSources, Some(Seq(missingSelectSources)))
      }
      (matchingDataSources, selectedSourceIds.size)
    } else {
      // No selections or arcade; use all datasources
      logger.debug(s"Using diagram data sources: ${dataSources.map(_.getName).mkString(", ")}")
      // Keys are built the same way as in getMatchingDataSources; sources of neither known type
      // are skipped, and if two sources share a key, toMap keeps the later one.
      val dsMap = dataSources.flatMap { ds =>
        val maybeDsId = ds match {
          // Throws InvalidArgumentException if the source URL carries no item id.
          case _: DataSourceDecentralized => Some(getDataSourcePortalItemId(ds, ctx))
          case fs: FeatureServiceDataReference => Some(fs.id)
          case _ => None
        }
        maybeDsId.map(_ -> ds)
      }.toMap

      (dsMap, dsMap.size)
    }

    // Active versions are identified by layer item id: decentralized keys are item ids and compare
    // directly, while centralized ones are first mapped to the ids of references on those items.
    if (excludeJobDataSources) {
      val idsToExclude = diagram.diagramDetails match {
        case _: DiagramDetailsDecentralized =>
          job.activeVersions.map(_.layerItemId)
        case d: DiagramDetails =>
          val cdrs = d.centralizedDataReferences.collect { case fs: FeatureServiceDataReference => fs }
          val activeVersionItemIds = job.activeVersions.map(_.layerItemId)
          cdrs.filter(fs => activeVersionItemIds.exists(_.equals(fs.portalItem.itemId))).map(_.id)
      }

      // Excluded entries leave the map, but the count from result._2 is kept unchanged.
      val (includeSources, excludeSources) = result._1.partition(x => !idsToExclude.contains(x._1))
      if (excludeSources.nonEmpty) {
        val msg = s"Job versions already exist for the following data sources and no additional versions will be created for them: ${excludeSources.map(_._2.getName).mkString(", ")}"
        logger.warn(msg)
        logWriter.logWarn(msg)(RequestContext.ctxToCtxUnknownSchema(ctx))
      }

      (includeSources, result._2, excludeSources.nonEmpty)
    } else {
      (result._1, result._2, false)
    }
  }

  /**
   * A name must be 1 to 62 characters, must not start with whitespace and must contain no period,
   * colon, single quote or double quote. For example, "v1" passes, while " v1" and "a.b" fail.
   */
  def isValidVersionName(versionName: String): Boolean = {
    val maxSize = 62
    val noInvalidCharRegex = "^[^.:'\"]*$"
    versionName.nonEmpty && versionName.length <= maxSize && !StringUtils.isBlank(versionName) &&
      !Character.isWhitespace(versionName.charAt(0)) && versionName.matches(noInvalidCharRegex)
  }

  /**
   * Delegates to the companion, passing this instance's string utilities and loggers.
   */
  def getDataSourcePortalItemId(abstractDataSource: AbstractDataSource, ctx: RequestContext): String = DataSourceUtils.getDataSourcePortalItemId(stringUtils, logger, logWriter)(abstractDataSource, ctx)

  /**
   * Returns (privateUrl, url) of the source's portal item. Lookup failures become PortalException
   * with DataSourceNotFound. Because recover precedes map, a missing URL thrown inside map fails
   * the Future with its own error and is not rewrapped.
   */
  def getDataSourceLayerUrl(dataSource: AbstractDataSource, ctx: RequestContext): Future[(String, String)] = {
    val itemId = getDataSourcePortalItemId(dataSource, ctx)
    contentClient.getItem(itemId, ctx.token).recover {
      case e: Exception =>
        val msg = "Failed to find data source portal item " + itemId
        logger.warn(msg, e)
        logWriter.logWarn(msg)(RequestContext.ctxToCtxUnknownSchema(ctx))
        throw PortalException.fromName(ErrorName.DataSourceNotFound, Some(Seq(dataSource.getName)))
    }.map { dataSourcePortalItem =>
      logger.trace("Got data source item " + dataSourcePortalItem)
      val portalItemPrivateUrl = dataSourcePortalItem.privateUrl.getOrElse(throw PortalException.fromName(ErrorName.DataSourcePrivateUrlNotFound, Some(Seq(dataSource.getName))))
      val portalItemUrl = dataSourcePortalItem.url.getOrElse(throw PortalException.fromName(ErrorName.DataSourceUrlNotFound, Some(Seq(dataSource.getName))))

      (portalItemPrivateUrl, portalItemUrl)
    }
  }

  /**
   * Keys every decentralized or feature service source, then keeps only the requested ids that
   * exist. For example, ids {x, y} against keys {x, z} return just x.
   */
  private[utils] def getMatchingDataSources(dataSources: Seq[AbstractDataSource], idsToMatch: Set[String], ctx: RequestContext): Map[String, AbstractDataSource] = {
    val matchingDataSources = dataSources.flatMap {
      case ds: DataSourceDecentralized =>
        val itemId = getDataSourcePortalItemId(ds, ctx)
        Some(itemId -> ds)
      case ds: FeatureServiceDataReference =>
        Some(ds.id -> ds)
      case _ =>
        None
    }.toMap

    logger.trace(s"Looking for matches in $matchingDataSources")
    idsToMatch.flatMap(dsId => matchingDataSources.get(dsId).map (dsId -> _)).toMap
  }

  private def parseArcade(expression: String, job: DataStoreJob, diagram: JobDiagram, jobProgress: LatestJobProgressRecords, user: User, ctx: RequestContext): Seq[String] = {
    // Tries to read the expression as a list first; if that gives no value, it falls back to a
    // single-value parse wrapped in a Seq, and an empty Seq results when both give nothing.
    val result: Seq[String] = arcadeParser.parseStrictToList(ctx = ctx, user = user, job = Some(job), jobProgress = jobProgress, diagram = Some(diagram))(expression, ArcadeParseMode.Standard).getOrElse({ arcadeParser.parseStrict(ctx = ctx, user = user, job = Some(job), jobProgress = jobProgress, diagram = Some(diagram))(expression, ArcadeParseMode.Standard).map(Seq(_)).getOrElse(Seq.empty) })
    logger.debug("Parsed data sources: " + result)
    result
  }

  /**
   * Decentralized sources always pass. A reference must be on the current portal type, where a
   * missing type counts as current. It then passes if it is not validated, if no capabilities are
   * requested, or if any requested capability is among its own.
   */
  def checkCapabilityMatch(dataSource: AbstractDataSource, capabilities: Seq[FeatureServiceDataReferenceCapabilities]): Boolean = dataSource match {
    case _: DataSourceDecentralized =>
      true
    case c: FeatureServiceDataReference =>
      val portalType = c.portalItem.portalType.getOrElse(Current)
      portalType == Current && (!c.isValidated || (capabilities.isEmpty || capabilities.exists { capability => c.capabilities.exists(_.contains(capability)) }))
  }

}

object DataSourceUtils {
  /**
   * Decentralized sources parse the item id from their URL and, on failure, log a warning to both
   * logs before throwing ItemIdNotFound; references return their portal item id directly.
   */
  def getDataSourcePortalItemId(stringUtils: WMXStringUtils, logger: Logger, logWriter: LogWriter)(abstractDataSource: AbstractDataSource, ctx: RequestContext): String = abstractDataSource match {
    case ds: DataSourceDecentralized =>
      stringUtils.getItemId(ds.url).getOrElse {
        val errorMsg = s"Unable to determine itemId for data source ${ds.url}"
        logger.warn(errorMsg)
        logWriter.logWarn(errorMsg)(RequestContext.ctxToCtxUnknownSchema(ctx))
        throw InvalidArgumentException.fromName(ErrorName.ItemIdNotFound, Some(Seq(ds.url)))
      }
    case ds: FeatureServiceDataReference =>
      ds.portalItem.itemId
  }
}
