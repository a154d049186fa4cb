package esri.workflow.da

import esri.workflow.WorkflowConstants.Tables
import esri.workflow.da.featureLayer.{FeatureLayerFactory, RequestContext, RequestContextUnknownSchema, Where}
import esri.workflow.exceptions.ResourceNotFound
import esri.workflow.models.da._
import esri.workflow.models.da.diagram.DataStoreWorkflowDiagram
import esri.workflow.models.da.templates.DataStoreTemplate
import esri.workflow.models.rest.{AutomationUpdate, GroupRoleMembershipChanges, SearchTypeQuery}
import org.apache.pekko.Done
import play.api.libs.json.{Format, Json}

import javax.inject.{Inject, Singleton}
import scala.concurrent.{ExecutionContext, Future}

/**
 * The configuration store of a workflow item (templates, diagrams, roles and groups, lookups, settings, searches,
 * shares, extended-property tables, automations, schema version), kept in the tables of its feature service.
 */
@Singleton
class ConfigDB @Inject()(featureLayerFactory: FeatureLayerFactory)(implicit ec: ExecutionContext) {

  /** Fails with `ResourceNotFound` when the diagram has no such version. */
  def getDiagram(diagramId: String, diagramVersion: Int)(implicit ctx: RequestContext): Future[DataStoreWorkflowDiagram] =
    featureLayerFactory.getFeatureLayer[DataStoreWorkflowDiagram](ctx, Tables.diagrams)
      .query(Where("diagram_id" -> diagramId, "diagram_version" -> diagramVersion))(DataStoreWorkflowDiagram.Row, DataStoreWorkflowDiagram.tableFormat)
      .map(_.headOption.getOrElse(throw new ResourceNotFound(s"Diagram $diagramId version $diagramVersion not found")))

  /** The given job templates; ids not found are left out. */
  def getJobTemplates(jobTemplateIds: Seq[String], ctx: RequestContext): Future[Seq[JobTemplateDescription]] = ???

  def getJobTemplates(ctx: RequestContext): Future[Seq[JobTemplateDescription]] = ???

  def getSchemaVersion(ctx: RequestContextUnknownSchema): Future[String] = ???

  def updateSchemaVersion(version: String)(implicit ctx: RequestContext): Future[Done] = ???

  /** `None` gives every diagram. */
  def getDiagramsForExport(diagramIds: Option[Seq[String]], ctx: RequestContext): Future[Seq[DataStoreWorkflowDiagram]] = ???

  def getAllRoleGroups(ctx: RequestContext): Future[Seq[RoleGroup]] = ???

  def getRoles(ctx: RequestContext): Future[Seq[DataStoreRole]] = ???

  def getGroup(groupId: String)(implicit ctx: RequestContext): Future[GroupDetails] = ???

  def updateGroup(groupId: String, changes: GroupRoleMembershipChanges)(implicit ctx: RequestContext): Future[Done] = ???

  def getAllLookups(ctx: RequestContext): Future[Seq[DataStoreLookup]] = ???

  /** The item's setting `propName`, an encrypted value as stored (cipher text). */
  def getSetting(propName: String)(implicit ctx: RequestContext): Future[Option[DataStoreSettingValue]] =
    featureLayerFactory.getFeatureLayer[DataStoreSettingValue](ctx, Tables.settings)
      .query(Where("prop_name" -> propName))(DataStoreSettingValue.Row, DataStoreSettingValue.tableFormat).map(_.headOption)

  /** The settings to export, encrypted values protected with `passphrase`. */
  def exportSettings(ctx: RequestContext, passphrase: Option[String]): Future[Seq[DataStoreSettingValue]] = ???

  def getSavedSearches(ctx: RequestContext, searchType: Option[SearchTypeQuery]): Future[Seq[DataStoreSavedSearch]] = ???

  def getShareDetails(ctx: RequestContext): Future[Seq[DataStoreShareRelationship]] = ???

  def getAllTemplates(ctx: RequestContext): Future[Seq[DataStoreTemplate]] = ???

  def getJobTemplatesForExport(jobTemplateIds: Seq[String], ctx: RequestContext): Future[Seq[DataStoreJobTemplate]] = ???

  /** Ids of the extended-property tables the job templates use. */
  def getTableIdsForJobTemplates(jobTemplateIds: Seq[String], ctx: RequestContext): Future[Seq[String]] = ???

  def exportTableDefinitions(tableIds: Set[String], ctx: RequestContext): Future[(Seq[DataStoreExtendedPropertyTableDefinition],
    Seq[DataStoreExtendedPropertyDefinition], Seq[JobTemplatesToExtPropsXref])] = ???

  def getJobTemplateAutomations(jobTemplateIds: Seq[String], ctx: RequestContext): Future[Seq[DataStoreAutomation]] = ???

  def getJobTemplateAutomationById(jobTemplateId: String, automationId: String, ctx: RequestContext): Future[DataStoreAutomation] = ???

  /** Completes with the automations that could NOT be written. */
  def addJobTemplateAutomations(automations: Seq[DataStoreAutomation], ctx: RequestContext): Future[Seq[DataStoreAutomation]] = ???

  /** `changes` by automation id. */
  def updateJobTemplateAutomations(jobTemplateId: String, changes: Map[String, AutomationUpdate], ctx: RequestContext): Future[Boolean] = ???

  def deleteJobTemplateAutomations(jobTemplateId: String, automationIds: Seq[String], ctx: RequestContext): Future[Boolean] = ???

  /** Drops what is cached of the item's configuration. */
  def clearCachedData(implicit ctx: RequestContext): Future[Done] = ???
}

/**
 * A portal group and the workflow roles it holds.
 */
case class GroupDetails(groupId: String, roles: Seq[String])

object GroupDetails {
  implicit val format: Format[GroupDetails] = Json.format[GroupDetails]
}
