package esri.workflow.models.importExport

import esri.workflow.WorkflowConstants.SystemSettings._
import esri.workflow.actors.NotificationActor.SendNotification
import esri.workflow.actors._
import esri.workflow.da.featureLayer.{RequestContext, RequestContextUnknownSchema}
import esri.workflow.da.{ConfigDB, Database}
import esri.workflow.models.da._
import esri.workflow.models.da.diagram._
import esri.workflow.models.da.templates.DataStoreTemplate
import esri.workflow.exceptions.{ErrorName, ImportExportException, WorkflowException, WorkflowInternalException}
import esri.workflow.models.LogWriter
import esri.workflow.models.importExport.Exporter.ExportStatus.{Failed, InProgress, Succeeded}
import esri.workflow.models.portal.{OrgInfo, PortalContentClient}
import esri.workflow.models.rest._
import esri.workflow.models.rest.diagram._
import esri.workflow.utils.{AutomationUtils, SiteFolderUtils, WMXStringUtils}
import enumeratum.{Enum, EnumEntry, PlayJsonEnum}
import org.apache.pekko.NotUsed
import org.apache.pekko.actor.ActorRef
import org.apache.pekko.stream.Materializer
import org.apache.pekko.stream.connectors.file.ArchiveMetadata
import org.apache.pekko.stream.connectors.file.scaladsl.Archive
import org.apache.pekko.stream.scaladsl.{Flow, Merge, Sink, Source}
import org.apache.pekko.util.ByteString
import org.apache.commons.lang3.StringUtils
import play.api.Logger
import play.api.cache.AsyncCacheApi
import play.api.libs.json._

import javax.inject.{Inject, Named}
import scala.concurrent.duration._
import scala.concurrent.{ExecutionContext, Future}
import scala.collection.immutable

class Exporter @Inject()(
  db: Database,
  automationUtils: AutomationUtils,
  logWriter: LogWriter,
  wmxStringUtils: WMXStringUtils,
  siteFolderUtil: SiteFolderUtils,
  cache: AsyncCacheApi,
  contentClient: PortalContentClient,
  @Named("notificationActor") notificationEngine: ActorRef,
  implicit val materializer: Materializer,
  implicit val ec: ExecutionContext
){

  import Exporter._

  implicit private val logger: Logger = Logger(this.getClass)

  lazy private val configDB: ConfigDB = db.configDB

  /**
   * Example: exportId "x" gives the key "EXPORTER_x".
   */
  private def buildExportCacheKey(exportId: String): String = s"EXPORTER_$exportId"

  /**
    * Returns a flow that takes the data and converts it into json byte string form
    */
  private def jsonifyFlow[T](implicit format: Writes[T]): Flow[T, ByteString, NotUsed] = {
    // Folds every element into one JSON array, so nothing is emitted until upstream completes and
    // the whole collection is held in memory. An empty source still yields the bytes "[]", so each
    // archive entry is always a valid JSON array.
    Flow[T].map(Json.toJson(_)).fold(Json.arr())(_ :+ _).map(x => ByteString(x.toString().getBytes(ByteString.UTF_8)))
  }

  /**
    * Creates a source from a future sequence
    *
    * @param f the future of the sequence that the source should serve
    * @tparam T the type of data in the Future that the source should serve
    */
  private def makeSource[T](f: => Future[Seq[T]]): Source[T, Future[NotUsed]] = Source.futureSource{
    // The future is created when makeSource is called, not when the source runs. A source that is
    // materialized twice, such as one feeding both an archive entry and the mapping, replays the
    // same result and queries the database only once.
    f.map(x => Source(x.to(LazyList)))
  }

  /**
    * Generate a list of diagram IDs that are associated with the list of job templates that should be exported
    * but are not included in the list of diagrams that should be exported.
    *
    * @param jobTemplates the job template descriptions of all relevant job templates
    * @param exportSettings the user-supplied export settings that state which job templates are set to be exported
    *                       and which diagrams are set to be exported
    * @return a list of invalid diagram IDs
    */
  private def detectInvalidDiagrams(
    jobTemplates: Seq[JobTemplateDescription],
    exportSettings: ExportSettings
  ): Seq[String] = {
    val expectedDiagramIds: Seq[String] = if (exportSettings.jobTemplateIds.isDefined) {
      val exportedJobTemplateIds = exportSettings.jobTemplateIds.get
      val selectedTemplates = jobTemplates.filter(j => exportedJobTemplateIds.contains(j.jobTemplateId))
      selectedTemplates.flatMap(_.diagramId)
    } else {
      jobTemplates.flatMap(_.diagramId)
    }
    val isJobTemplateListNonEmpty = exportSettings.jobTemplateIds.exists(_.nonEmpty)
    // The check runs only when a non-empty job template list is given, or when no template list is
    // given but a diagram list is. Example: jobTemplateIds = Some(Seq("a")), template "a" uses
    // diagram "d1", diagramIds = Some(Seq("d2")), so the result is Seq("d1"). Both lists absent,
    // or an empty template list, gives Nil.
    if ((exportSettings.jobTemplateIds.isEmpty && exportSettings.diagramIds.isDefined) || isJobTemplateListNonEmpty) {
      expectedDiagramIds.filter(!exportSettings.diagramIds.getOrElse(Nil).contains(_))
    } else {
      Nil
    }
  }

  /**
    * Generates a series of database calls to retrieve the server settings that represent the current Workflow Manager configuration
    */
  def exportConfiguration(
    exportSettings: ExportSettings, ctx: RequestContext
  ): Future[(Source[ByteString, _], Source[ByteString, _])] = {

    val infoToExport = collection.mutable.ListBuffer[(String, Source[ByteString, _])]()
    val mappingToExport = collection.mutable.ListBuffer[Source[Option[MappingItem],_]]()
    implicit val settingFormat: Format[DataStoreSettingValue] = DataStoreSettingValue.format
    implicit val roleWriter: Writes[DataStoreRole] = DataStoreRole.getWriter(false)

    /**
      * Generates a diagram mapping that includes all possible diagram mapping values found in the diagram details
      *
      * @param diagram item from the data store that contains information about the diagram itself
      * @return a diagram mapping object
      */
    def getDiagramMapping(diagram: DataStoreWorkflowDiagram): Option[DiagramMapping] = {
      // Decentralized diagrams contribute no data reference mappings. Target fields are written as
      // empty strings, and a target portal URL appears only when the source has a portal URL.
      val cdrMappingList = diagram.diagramDetails match {
        case details: DiagramDetails => details.centralizedDataReferences.collect {
          case cdr: PortalItemDataReference =>
            CentralizedDataReferencePortalItemMapping(
              Some(cdr.alias),
              cdr.id,
              Some(cdr.portalItem.portalType.getOrElse(PortalType.Current)),
              Some(cdr.portalItem.itemId),
              "",
              cdr.portalItem.portalUrl,
              cdr.portalItem.portalUrl.map(_ => "")
            )
          case cdr: GeoprocessingServiceDataReference =>
            (cdr.portalItem, cdr.standaloneGPUrl) match {
              case (Some(pi), _) =>
                CentralizedDataReferencePortalItemMapping(
                  Some(cdr.alias),
                  cdr.id,
                  Some(pi.portalType.getOrElse(PortalType.Current)),
                  Some(pi.itemId),
                  "",
                  pi.portalUrl,
                  pi.portalUrl.map(_ => "")
                )
              case (None, Some(standaloneGPUrl)) =>
                CentralizedDataReferenceStandaloneGPMapping(
                  Some(cdr.alias),
                  cdr.id,
                  Some(standaloneGPUrl),
                  "")
              // A GP reference with neither a portal item nor a standalone URL throws here. That
              // fails the mapping stream and so the export.
              case _ => throw new WorkflowInternalException("Unexpected GeoprocessingServiceDataReference")
            }
          }
        case _: DiagramDetailsDecentralized => Nil
      }

      val groupMappingList = diagram.diagramDetails match {
        case details: DiagramDetails =>
          // Collects groups from group-assigned paths and from
          // userDefinedAssignmentOptions.groupId in step action args. Steps without args or
          // without that key add nothing, and duplicates are kept.
          val pathGroups = details.steps.map(_.paths).flatten.filter(_.assignedType == AssignedType.Group).flatMap(_.assignedTo)
          val advAssignmentGroups = details.steps.map{ s =>
            s.action.args.flatMap { args =>
              args.\("userDefinedAssignmentOptions").\("groupId").asOpt[String]
            }
          }.collect {
            case Some(x) => x
          }
          pathGroups ++ advAssignmentGroups
        case _: DiagramDetailsDecentralized => Seq.empty
      }
      // None tells the fold to leave the mapping unchanged.
      if (cdrMappingList.isEmpty && groupMappingList.isEmpty) {
        None // Don't return an object if there are no diagram features to map
      } else {
        val cdrMapping = if (cdrMappingList.nonEmpty) { Some(cdrMappingList) } else { None }
        val groupMapping = if (groupMappingList.nonEmpty) { Some(groupMappingList) } else { None }
        Some(DiagramMapping(
          Some(diagram.diagramName),
          diagram.diagramId,
          cdrMapping,
          groupMapping
        ))
      }
    }

    /**
      * Generates an extended properties mapping
      *
      * @param t item from the data store that contains information about the extended property definition itself
      * @return an extended properties mapping object
      */
    def getExtPropsMapping(t: DataStoreExtendedPropertyTableDefinition): Option[ExtendedPropertyTableMapping] = {
      // Tables without an itemId produce no mapping. A blank external URL is treated as absent, so
      // no target URL placeholder is added.
      t.itemId.flatMap { itemId =>
        val portalUrl = t.externalUrl.flatMap { url =>
          if (StringUtils.isBlank(url)) { None } else { Some(url) }
        }
        Some(ExtendedPropertyTableMapping(
          Some(t.tableName),
          t.tableId,
          Some(t.itemType.contains(ExtendedPropertyItemType.SurveyForm)),
          t.portalType,
          Some(itemId),
          "",
          portalUrl,
          portalUrl.map(_ => "")
        ))
      }
    }

    /**
      * Generates a map item setting mapping
      *
      * @param s item from the data store that contains the portal item information
      * @return a map item setting mapping object
      */
    def getMapSettingMapping(s: DataStoreSettingValue): Option[MapItemMapping] = {
      s.value.flatMap { v =>
        // A missing value gives None, but a value that is not valid JSON throws and fails the
        // stream. A missing portalType defaults to Current, and a missing itemId gives no mapping.
        val parsed = Json.parse(v)
        val portalType = parsed.\("portalType").validate[PortalType].asOpt.getOrElse(PortalType.Current)
        val itemId = parsed.\("itemId").validate[String].asOpt
        val portalUrl = parsed.\("portalUrl").validate[String].asOpt
        (portalType, itemId) match {
          case (pt, Some(ii)) =>
            Some(MapItemMapping(
              Some(false),
              Some(pt),
              Some(ii),
              "",
              portalUrl,
              if (portalUrl.isDefined) {Some("")} else {None}
            ))
          case _ => None
        }
      }
    }

    /**
      * Generates an SMTP setting mapping
      *
      * @param serverSetting the setting value for the SMTP server
      * @param portSetting the setting value for the SMTP port
      * @param usernameSetting the setting value for the SMTP username
      * @return an SMTP setting mapping object
      */
    def getSmtpSettingMapping(
      serverSetting: Option[String],
      portSetting: Option[String],
      usernameSetting: Option[String]
    ): Option[SMTPSettingMapping] = {
      // All three absent gives None, so the fold skips the element.
      if (serverSetting.isEmpty && portSetting.isEmpty && usernameSetting.isEmpty) {
        None
      } else {
        Some(SMTPSettingMapping(
          Some(false),
          serverSetting,
          "",
          portSetting,
          Some(""),
          usernameSetting,
          usernameSetting.map(_ => "")
        ))
      }
    }

    /**
      * Generates an setting mapping item
      *
      * @param s item from the data store that contains the setting value
      * @return a mapping object containing the setting mapping
      *
      *         Some settings can be user-defined while others are system settings.
      *         Further, some system settings have their own special entry in the mapping file.
      *         This method determines where the setting should go in the mapping file.
      */
    def getSettingsMapping(s: DataStoreSettingValue): Option[MappingItem] = {
      // Encrypted user-defined settings leave their source value out of the mapping. Plaintext
      // ones carry it, with an empty target value.
      if (!allSystemSettings.contains(s.propName)) {
        // user-defined settings
        val result = UserDefinedSettingMapping(
          s.propName,
          Some(s.encrypted),
          Some(false),
          None,
          None
        )
        if (s.encrypted) {
          Some(result)
        } else {
          Some(result.copy(
            sourceSettingValue = s.value,
            targetSettingValue = Some("")
          ))
        }
      } else if (s.propName.equals(esriWebMapLight)) {
        Some(MapSettingMapping(
          lightTheme = getMapSettingMapping(s),
          darkTheme = None
        ))
      } else if (s.propName.equals(esriWebMapDark)) {
        Some(
          MapSettingMapping(
            lightTheme = None,
            darkTheme = getMapSettingMapping(s)
          )
        )
      } else if (List(smtpServer).contains(s.propName)) {
        getSmtpSettingMapping(s.value, None, None)
      } else if (List(smtpPort).contains(s.propName)) {
        getSmtpSettingMapping(None, s.value, None)
      } else if (List(smtpUsername).contains(s.propName)) {
        getSmtpSettingMapping(None, None, s.value)
      } else {
        // Other system settings have no entry in the mapping file.
        None
      }
    }

    /**
      * Extracts the group mappings that should still apply after the standalone export option is toggled
      *
      * @param mappingFile the mapping file data before the standalone export option is toggled
      * @return a sequence of group mapping data as applicable for the export
      */
    def getMappingGroups(mappingFile: ImportExportMapping):Option[Seq[GroupMapping]] = {
      // get the group IDs that are still referenced after filtering
      val diagramGroups = mappingFile.diagrams.map( // diagram-level
        _.flatMap(_.sourceGroupIds).flatten
      ).getOrElse(Nil)
      val allGroups = diagramGroups ++ mappingFile.groupIdsToInclude.map( // job-template-level
        _.sourceGroupIds
      ).getOrElse(Nil)
      // If groups was never set, it stays None. If every group is filtered out, it becomes None so
      // the key is dropped.
      mappingFile.groups.flatMap{ groups =>
        // only include this setting if it was originally defined and if at least one group is still present
        val filteredGroups = groups.filter(allGroups contains _.sourceGroupId)
        if (filteredGroups.isEmpty) { None } else { Some(filteredGroups) }
      }
    }

    // None fetches all job templates, and Some(Nil) skips the database call. A non-empty list
    // fetches only those ids, and any that don't exist are reported below.
    val jobTemplatesFuture: Future[Seq[JobTemplateDescription]] = exportSettings.jobTemplateIds.map { jobTemplateIds =>
      if (jobTemplateIds.isEmpty) { // empty job template list
        Future.successful(Nil)
      } else {
        configDB.getJobTemplates(jobTemplateIds, ctx)
      }
    }.getOrElse(configDB.getJobTemplates(ctx))

    // Exceptions thrown inside this yield fail the returned future. No archive or mapping stream
    // is produced in that case.
    for {
      jobTemplates <- jobTemplatesFuture
    } yield {
      // The workflow item name is included in the mapping object
      mappingToExport += Source.future(contentClient.getItem(ctx.itemId, ctx.token)).map( i =>
        Some(ItemNameMapping(i.title))
      )

      // Check if the user selected any job template IDs that don't exist
      exportSettings.jobTemplateIds match {
        case None => // No job template IDs were given
        case Some(ids) =>
          // Ids are compared as a set, so a duplicated missing id is reported once.
          val exportIds = ids.toSet
          val foundIds = jobTemplates.map(j => j.jobTemplateId)
          val notFound = exportIds.filterNot(foundIds.contains(_))
          if (notFound.nonEmpty) {
            val e = ImportExportException(ErrorName.ExportFailedJobTemplatesNotFound, Some(notFound.toSeq))
            val msg = s"Failed to export configuration from ${ctx.itemId}"
            logger.error(msg)
            logWriter.logError(msg, e)(RequestContext.ctxToCtxUnknownSchema(ctx))
            throw e
          }
      }

      // Check that all diagrams associated with exported job templates are included in the export
      val missingDiagramIds = detectInvalidDiagrams(jobTemplates, exportSettings)
      if (missingDiagramIds.nonEmpty) {
        // All missing diagram ids are joined into one comma-separated string and passed as a
        // single argument.
        val e = ImportExportException(ErrorName.ExportFailedMissingDiagramIds, Some(Seq(missingDiagramIds.mkString(", "))))
        val msg = s"Failed to export configuration from ${ctx.itemId}"
        logger.error(msg)
        logWriter.logError(msg, e)(RequestContext.ctxToCtxUnknownSchema(ctx))
        throw e
      }

      // The order of entries in infoToExport is the order of the entries in the zip, so the info
      // file always comes first.
      infoToExport += (Filenames.info -> Source.future(configDB.getSchemaVersion(RequestContext.ctxToCtxUnknownSchema(ctx))).map{ v =>
        Json.obj(schemaVersionProperty -> v)
      }.map(x => ByteString.apply(x.toString().getBytes(ByteString.UTF_8))))

      // Some(Nil) exports no diagram file and no diagram mappings, and None exports all diagrams.
      // Requested ids that are not found fail the future while the archive streams, and the
      // recover below wraps that failure.
      val maybeDiagramsFuture = exportSettings.diagramIds match {
        case Some(exportedDiagramIds) =>
          if (exportedDiagramIds.isEmpty) { // empty diagram list
            None
          } else {
            Some(configDB.getDiagramsForExport(Some(exportedDiagramIds), ctx).map{ diagrams =>
              val diagramIds = diagrams.map(_.diagramId).toSet
              val notFound = exportedDiagramIds.toSet.diff(diagramIds)
              if (notFound.nonEmpty) {
                throw ImportExportException(ErrorName.ExportFailedDiagramsNotFound, Some(notFound.toSeq))
              }
              diagrams
            })
          }
        case None => Some(configDB.getDiagramsForExport(None, ctx))
      }

      maybeDiagramsFuture.foreach { f =>
        val diagramSource = makeSource(f)
        infoToExport += (Filenames.diagram -> diagramSource.via(jsonifyFlow[DataStoreWorkflowDiagram]))
        mappingToExport += diagramSource.map(getDiagramMapping)
      }

      // An empty template list produces no job template entries at all. Otherwise the templates
      // fetched above, whether selected or all, are exported.
      val maybeJobTemplateDescriptions = exportSettings.jobTemplateIds match {
        case Some(jobTemplateIds) if jobTemplateIds.isEmpty => None // empty job template list
        case _ => Some(jobTemplates)
      }

      val jobTemplateIds = maybeJobTemplateDescriptions.map(_.map(_.jobTemplateId)).getOrElse(Nil)

      val roleGroupSource = makeSource(configDB.getAllRoleGroups(ctx))
      mappingToExport += roleGroupSource.map(rg => Some(GroupMapping(rg.groupId, "")))

      // Other configuration is included unless the setting explicitly says false.
      val exportOtherSettings = exportSettings.includeOtherConfiguration.getOrElse(true)
      logger.debug(s"Export other settings: $exportOtherSettings")
      if (exportOtherSettings) {
        infoToExport += (Filenames.roles -> makeSource(configDB.getRoles(ctx)).via(jsonifyFlow[DataStoreRole]))
        infoToExport += (Filenames.roleGroups -> roleGroupSource.via(jsonifyFlow[RoleGroup]))
        infoToExport += (Filenames.lookups -> makeSource(configDB.getAllLookups(ctx)).via(jsonifyFlow[DataStoreLookup]))
        val exportSettingsSource = makeSource(configDB.exportSettings(ctx, exportSettings.passphrase))
        infoToExport += (Filenames.settings -> exportSettingsSource.via(jsonifyFlow[DataStoreSettingValue]))
        mappingToExport += exportSettingsSource.map(getSettingsMapping)
        infoToExport += (Filenames.searches -> makeSource(configDB.getSavedSearches(ctx, Some(SearchTypeQuery.All))).via(jsonifyFlow[DataStoreSavedSearch]))
      }
      if (jobTemplateIds.nonEmpty || exportOtherSettings) {
        val shareDetailsFuture = configDB.getShareDetails(ctx).map{ shareDetails =>
          // Job template share details are kept only for exported templates. The other share
          // details are kept only when other configuration is exported.
          val (jobTemplateShareDetails, otherConfiguration) = shareDetails.partition(_.`type`.equals(ItemType.JobTemplate))
          val filteredJobTemplateShareDetails = jobTemplateShareDetails.filter(d => jobTemplateIds.contains(d.item))
          val otherShareDetails = if (exportOtherSettings) {otherConfiguration} else {Nil}
          filteredJobTemplateShareDetails ++ otherShareDetails
        }
        val shareDetailsSource = makeSource(shareDetailsFuture)
        infoToExport += (Filenames.shareRelationships -> shareDetailsSource.via(jsonifyFlow[DataStoreShareRelationship]))
        mappingToExport += shareDetailsSource.map(s => Some(GroupIdsToInclude(Seq(s.sharedWith))))
      }
      if (exportOtherSettings) {
        infoToExport += (Filenames.templates -> makeSource(configDB.getAllTemplates(ctx)).via(jsonifyFlow[DataStoreTemplate]))
      }

      maybeJobTemplateDescriptions.foreach { _ =>
        val jobTemplateSource = makeSource{
          // Templates can be selected yet none exist. In that case the entries are still written,
          // as empty arrays.
          if (jobTemplateIds.nonEmpty) { // nothing to export when there are no job templates
            configDB.getJobTemplatesForExport(jobTemplateIds, ctx)
          } else {
            Future.successful(Nil)
          }
        }

        infoToExport += (Filenames.jobTemplates -> jobTemplateSource.via(jsonifyFlow[DataStoreJobTemplate]))

        mappingToExport += jobTemplateSource.map(jt => if (jt.defaultAssignedType.contains(AssignedType.Group)) {
          jt.defaultAssignedTo.map(g => GroupIdsToInclude(Seq(g)))
        } else {
          None
        })
        infoToExport += (Filenames.jobTemplateAutomatedCreation -> makeSource(automationUtils.exportAutomationDetails(jobTemplateIds, ctx)).via(jsonifyFlow[DataStoreAutomationDetails]))

        // The tuple holds table definitions, property definitions and the template-to-table cross
        // references, in that order. It is one shared future, so the three sources below reuse a
        // single query.
        val tableData = (for {
          tableIds <- {
            if (jobTemplateIds.isEmpty) {
              Future.successful(Nil)
            } else {
              configDB.getTableIdsForJobTemplates(jobTemplateIds, ctx)
            }
          }
          exportedTableData <- {
            if (tableIds.isEmpty) {
              Future.successful((Nil, Nil, Nil))
            } else {
              configDB.exportTableDefinitions(tableIds.toSet, ctx)
            }
          }
        } yield {
          exportedTableData
        })

        val tableDefinitionsSource = makeSource(tableData.map(_._1))

        infoToExport += (Filenames.jobExtPropertyTableDefinitions -> tableDefinitionsSource.via(
          jsonifyFlow[DataStoreExtendedPropertyTableDefinition](DataStoreExtendedPropertyTableDefinition.exportFormat)
        ))
        mappingToExport += tableDefinitionsSource.map(getExtPropsMapping)

        infoToExport += (Filenames.jobExtPropertyDefinitions -> makeSource(tableData.map(_._2)).via(jsonifyFlow[DataStoreExtendedPropertyDefinition](DataStoreExtendedPropertyDefinition.exportFormat)))
        infoToExport += (Filenames.jobTemplatesToExtPropertyTableDefXref -> makeSource(tableData.map(_._3)).via(jsonifyFlow[JobTemplatesToExtPropsXref]))
      }

      // Merge emits elements in arrival order, which is not deterministic, so each case below must
      // not depend on order. Running the fold here starts it at once and materializes the mapping
      // side of every shared source, whether or not the archive is ever consumed.
      val mappingFuture = Source.combine(mappingToExport.toList)(Merge(_)).runWith(
        Sink.fold(ImportExportMapping(ctx.itemId, None))((acc, element) => {
          element.map {
            case x: ItemNameMapping =>
              acc.copy(workflowItemName = Some(x.workflowItemName))
            case x: DiagramMapping =>
              // Diagrams and extended properties are appended in arrival order without removing
              // duplicates.
              val newVals = acc.diagrams.map(ds => ds :+ x).getOrElse(Seq(x))
              acc.copy(diagrams = Some(newVals))
            case x: GroupIdsToInclude => // may contain more than one group and these should be combined
              // Group ids from several share details and templates are concatenated here, and
              // duplicates are kept.
              val newVals = acc.groupIdsToInclude.map(existing => existing.sourceGroupIds ++ x.sourceGroupIds).getOrElse(x.sourceGroupIds)
              acc.copy(groupIdsToInclude = Some(GroupIdsToInclude(newVals)))
            case x: ExtendedPropertyTableMapping =>
              val newVals = acc.extendedProperties.map(ex => ex :+ x).getOrElse(Seq(x))
              acc.copy(extendedProperties = Some(newVals))
            case x: UserDefinedSettingMapping =>
              // distinct drops repeats of an identical setting mapping.
              val newVals = acc.userDefinedSettings.map(ex => ex :+ x).getOrElse(Seq(x)).distinct
              acc.copy(userDefinedSettings = Some(newVals))
            case x: MapSettingMapping =>
              // Light and dark themes arrive as separate elements, each with one side set, and are
              // merged into a single MapSettingMapping.
              val newVal = acc.mapSettings.map { existing =>
                (x.lightTheme, x.darkTheme) match {
                  case (Some(newLightTheme), None) =>
                    existing.copy(lightTheme = Some(newLightTheme))
                  case (None, Some(newDarkTheme)) =>
                    existing.copy(darkTheme = Some(newDarkTheme))
                  case (None, None) =>
                    existing
                  case _ =>
                    // this should never happen
                    throw new WorkflowInternalException("Unexpected map setting when creating mapping file")
                }
              }.getOrElse(x)
              // mapSettings stays absent when neither theme has a value.
              if (newVal.lightTheme.isEmpty && newVal.darkTheme.isEmpty) {
                acc
              } else {
                acc.copy(mapSettings = Some(newVal))
              }
            case x: SMTPSettingMapping =>
              val newVal = acc.smtpSettings.map{ existing =>
                (x.sourceServer, x.sourcePort, x.sourceUsername) match {
                  case (Some(newServer), None, None) =>
                    existing.copy(sourceServer = Some(newServer))
                  case (None, Some(newPort), None) =>
                    existing.copy(sourcePort = Some(newPort))
                  case (None, None, Some(newUsername)) =>
                    // Each SMTP field arrives as its own element. A username also sets an empty
                    // target username.
                    existing.copy(sourceUsername = Some(newUsername), targetUsername = Some(""))
                  case _ =>
                    // this should never happen
                    throw new WorkflowInternalException("Unexpected smtp setting when creating mapping file")
                }
              }.getOrElse(x)
              if (newVal.sourceServer.isEmpty && newVal.sourcePort.isEmpty && newVal.sourceUsername.isEmpty) {
                acc
              } else {
                acc.copy(smtpSettings = Some(newVal))
              }
            case x: GroupMapping =>
              val newVals = acc.groups.map(gs => gs :+ x).getOrElse(Seq(x)).distinct
              acc.copy(groups = Some(newVals))
            case _ => acc
          }.getOrElse(acc)
        })
      )

      // mappingFuture is already running, so this source is materialized twice, once inside the
      // zip and once as the returned mapping stream. Both copies get the same folded result.
      val mappingSource = Source.future(mappingFuture).map { m =>
        val mapping = if (!exportOtherSettings) {
          // Without other configuration, the group list keeps only groups that are still
          // referenced by diagrams or job templates.
          m.copy(groups = getMappingGroups(m))
        } else {
          m
        }
        Json.toJson(mapping)
      }.map(x => ByteString.apply(x.toString().getBytes(ByteString.UTF_8)))

      infoToExport += (Filenames.mapping -> mappingSource)

      (ElementLogger(Source(infoToExport.toList).map(e => ArchiveMetadata(e._1) -> e._2)).debug{ e =>
        s"Exporting ${e._1.filePath}"
      }.via(Archive.zip()).recover {
        case e: Throwable =>
          val msg = s"Failed to export configuration from ${ctx.itemId}"
          logger.error(msg, e)
          logWriter.logError(msg, e)(RequestContext.ctxToCtxUnknownSchema(ctx))
          throw ImportExportException(ErrorName.ExportFailed, cause = e)
      }, mappingSource)
    }
  }

  /**
    * Generates an export file and its mapping file in the background and keeps the export status in the cache
    * so that the files can be downloaded once the export has succeeded.
    *
    * @param exportSettings settings generated by the UI to specify which items should be exported.
    * @param orgInfo information about the user's portal organization.  Used in the filename
    * @param ctx context information about the user's web map item (incl. the item id and organization id). Used in the filename
    * @return an Id that will be used to download the export file
    */
  def exportConfigurationAsync(
    exportSettings: ExportSettings, orgInfo: OrgInfo, ctx: RequestContext
  ): String = {
    // The file names include org id and username. A lookup made with a different user's details
    // builds a different name and finds nothing.
    val exportId = wmxStringUtils.uniqueId()
    val wmcFilename = buildExportFileName(ctx.itemOrgId, orgInfo.user.username, exportId, ExportFileType.wmc)
    val mappingFilename = buildExportFileName(ctx.itemOrgId, orgInfo.user.username, exportId, ExportFileType.json)
    val exportCacheKey = buildExportCacheKey(exportId)

    (for {
      // InProgress is written before any work starts. Every status expires after 15 minutes, and
      // after that getExportFile returns None even if the file is still on disk.
      _ <- cache.set(exportCacheKey, InProgress, 15.minutes)
      (wmcDataStream, mappingDataStream) <- exportConfiguration(exportSettings, ctx)
      // f1 and f2 are bound with "=" so that both writes start before either is awaited. Binding
      // them with "<-" would write the two files one after the other.
      f1 = siteFolderUtil.writeFileToOutput(wmcDataStream, wmcFilename)
      f2 = siteFolderUtil.writeFileToOutput(mappingDataStream, mappingFilename)
      _ <- f1
      _ <- f2
      _ <- cache.set(exportCacheKey, Succeeded, 15.minutes)
    } yield {
      logger.debug(s"Finished generating export file $wmcFilename and mapping file $mappingFilename")
      notificationEngine ! SendNotification(
        ctx.itemId, Notification(MessageType.ExportCompleted, new ExportCompletedNotificationMessage(exportId, ctx.itemId))
      )
    }).recover {
      case e: Throwable =>
        val msgCode = e match {
          case w: WorkflowException =>
            // Uses the workflow error name when there is one, so specific failures such as
            // JobTemplatesNotFound reach the notification. Any other throwable is reported as
            // ExportFailed.
            w.name.getOrElse(ErrorName.ExportFailed).toString
          case _ =>
            ErrorName.ExportFailed.toString
        }
        val msg = "Received error while building export file"
        logger.error(msg, e)
        logWriter.logError(msg, e)(RequestContext.ctxToCtxUnknownSchema(ctx))
        notificationEngine ! SendNotification(
          ctx.itemId, Notification(MessageType.ExportFailed, ExportFailedNotificationMessage(exportId, ctx.itemId, msgCode))
        )
        cache.set(exportCacheKey, Failed, 15.minutes)
    }
    exportId
  }

  /**
    * Returns the export file (if it exists) as a file source
    *
    * @param exportId The ID for the exported configuration file
    * @param orgInfo information about the user's portal organization.  Used to validate the filename
    */
  def getExportFile(
    exportId: String, fileType: ExportFileType, orgInfo: OrgInfo
  )(implicit ctx: RequestContextUnknownSchema): Future[Option[Source[ByteString, _]]] = {
    val exportFileName = buildExportFileName(ctx.itemOrgId, orgInfo.user.username, exportId, fileType)
    val cacheKey = buildExportCacheKey(exportId)
    for {
      maybeExportStatus <- cache.get[ExportStatus](cacheKey)
    } yield {
      // InProgress, Failed and expired statuses all return None and log a warning.
      val exportSucceeded = maybeExportStatus.exists(_.equals(Succeeded))
      // The file is only looked up when the cache reports a successful export
      val data = if (exportSucceeded) {
        siteFolderUtil.retrieveFileFromOutput(exportFileName)
      } else {
        None
      }
      if (data.isEmpty) { // file not found
        val msg = s"Could not retrieve $fileType file for export ID $exportId"
        logger.warn(msg)
        logWriter.logWarn(msg)
      }
      data
    }
  }

  /**
    * Builds the name of an export file based on several strings that should uniquely identify it
    *
    * @param orgId the organization ID
    * @param username the user's account name
    * @param exportId a unique ID for the export file
    * @param extension either .json for a mapping file or .wmc for an export file
    * @return the constructed filename
    */
  private def buildExportFileName(
    orgId: String, username: String, exportId: String, extension: ExportFileType
  ): String = {
    // Any file type other than json is treated as wmc.
    val ext = if (ExportFileType.json == extension) {"json"} else {"wmc"}
    // Example: orgId "o1", username "u", exportId "x", type json gives
    // "_ags_workflow_manager_o1_u_x.json".
    s"_ags_workflow_manager_${orgId}_${username}_$exportId.$ext"
  }

}

object Exporter {

  /**
   * These are the values stored in the cache under each export key.
   */
  sealed trait ExportStatus extends EnumEntry
  object ExportStatus extends Enum[ExportStatus] with PlayJsonEnum[ExportStatus]{
    val values: immutable.IndexedSeq[ExportStatus] = findValues
    case object InProgress extends ExportStatus
    case object Failed extends ExportStatus
    case object Succeeded extends ExportStatus
  }

}
