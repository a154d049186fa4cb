package esri.workflow.da

import esri.workflow.WorkflowConstants.Tables
import esri.workflow.da.featureLayer.{FeatureLayer, FeatureLayerFactory, RequestContext, RequestContextUnknownSchema, StandardHitReader, StandardIndexable, Where}
import esri.workflow.exceptions.ResourceNotFound
import esri.workflow.models.da._
import esri.workflow.models.da.diagram.DataStoreWorkflowDiagram
import esri.workflow.models.da.templates.DataStoreTemplate
import esri.workflow.models.rest.{AutomationUpdate, GroupRoleMembershipChanges, SearchTypeQuery}
import esri.workflow.utils.security.EncryptionUtil
import org.apache.pekko.Done
import play.api.libs.json.{Format, JsNumber, JsObject, JsString, Json, OFormat, OWrites, Reads}

import javax.inject.{Inject, Singleton}
import scala.concurrent.{ExecutionContext, Future}

/**
 * The configuration store of a workflow item (templates, diagrams, roles and groups, lookups, settings, searches,
 * shares, extended-property tables, automations, schema version), kept in the tables of its feature service.
 */
@Singleton
class ConfigDB @Inject()(featureLayerFactory: FeatureLayerFactory, encryptionUtil: EncryptionUtil)(implicit ec: ExecutionContext) {

  private def rows[T](ctx: RequestContextUnknownSchema, table: String, format: Format[T], where: Where = Where())
                     (implicit reader: StandardHitReader[T]): Future[Seq[T]] =
    featureLayerFactory.getFeatureLayer[T](ctx, table).query(where)(reader, format)

  private def automationLayer(ctx: RequestContext) = featureLayerFactory.getFeatureLayer[DataStoreAutomation](ctx, Tables.jobTemplateAutomations)

  private def automationWhere(jobTemplateId: String, automationId: String) =
    Where("job_template_id" -> jobTemplateId, "automation_id" -> automationId)

  /** Fails with `ResourceNotFound` when the diagram has no such version. */
  def getDiagram(diagramId: String, diagramVersion: Int)(implicit ctx: RequestContext): Future[DataStoreWorkflowDiagram] =
    rows(ctx, Tables.diagrams, DataStoreWorkflowDiagram.tableFormat, Where("diagram_id" -> diagramId, "diagram_version" -> diagramVersion))
      .map(_.headOption.getOrElse(throw new ResourceNotFound(s"Diagram $diagramId version $diagramVersion not found")))

  /** The given job templates; ids not found are left out. */
  def getJobTemplates(jobTemplateIds: Seq[String], ctx: RequestContext): Future[Seq[JobTemplateDescription]] =
    getJobTemplates(ctx).map(_.filter(t => jobTemplateIds.contains(t.jobTemplateId)))

  def getJobTemplates(ctx: RequestContext): Future[Seq[JobTemplateDescription]] =
    rows(ctx, Tables.jobTemplates, JobTemplateDescription.tableFormat)

  /** Fails with `ResourceNotFound` when the item has no schema version. */
  def getSchemaVersion(ctx: RequestContextUnknownSchema): Future[String] =
    featureLayerFactory.getFeatureLayer[JsObject](ctx, Tables.schemaVersion).queryFeatures(Where()).map { js =>
      (js \ "features" \ 0 \ "attributes" \ "version").asOpt[String].getOrElse(throw new ResourceNotFound(s"No schema version in ${ctx.itemId}"))
    }

  /** Writes the item's one schema version row. */
  def updateSchemaVersion(version: String)(implicit ctx: RequestContext): Future[Done] = {
    val layer = featureLayerFactory.getFeatureLayer[JsObject](ctx, Tables.schemaVersion)
    layer.queryObjectIds(Where()).flatMap {
      case Seq() => layer.addFeature(Json.obj("version" -> version))(new StandardIndexable[JsObject] {},
        OFormat[JsObject](Reads.JsObjectReads, OWrites[JsObject](identity)))
      case ids => layer.updateFeatures(ids.map(id => Json.obj(FeatureLayer.ObjectIdField -> id, "version" -> version)))
    }.map(_ => Done)
  }

  /** `None` gives every diagram. */
  def getDiagramsForExport(diagramIds: Option[Seq[String]], ctx: RequestContext): Future[Seq[DataStoreWorkflowDiagram]] =
    rows(ctx, Tables.diagrams, DataStoreWorkflowDiagram.tableFormat).map(_.filter(d => diagramIds.forall(_.contains(d.diagramId)))
      .sortBy(-_.diagramVersion).distinctBy(_.diagramId))

  def getAllRoleGroups(ctx: RequestContext): Future[Seq[RoleGroup]] = rows(ctx, Tables.roleGroups, RoleGroup.tableFormat)

  def getRoles(ctx: RequestContext): Future[Seq[DataStoreRole]] = rows(ctx, Tables.roles, DataStoreRole.tableFormat)

  def getGroup(groupId: String)(implicit ctx: RequestContext): Future[GroupDetails] =
    rows(ctx, Tables.roleGroups, RoleGroup.tableFormat, Where("group_id" -> groupId)).map(r => GroupDetails(groupId, r.map(_.roleName)))

  /** Gives the group the roles of `changes.add` it lacks (each an existing role, else `ResourceNotFound`) and takes `changes.remove`. */
  def updateGroup(groupId: String, changes: GroupRoleMembershipChanges)(implicit ctx: RequestContext): Future[Done] = {
    val layer = featureLayerFactory.getFeatureLayer[RoleGroup](ctx, Tables.roleGroups)
    for {
      (roles, group) <- getRoles(ctx).zip(getGroup(groupId))
      added = changes.add.roles.distinct.diff(group.roles)
      _ = added.find(r => !roles.exists(_.roleName == r)).foreach(r => throw new ResourceNotFound(s"Role $r not found"))
      _ <- layer.addFeatures(added.map(RoleGroup(groupId, _)))(RoleGroup.Row, RoleGroup.tableFormat)
      _ <- Future.traverse(changes.remove.roles.intersect(group.roles))(r => layer.deleteFeatures(Where("group_id" -> groupId, "role_name" -> r)))
    } yield Done
  }

  def getAllLookups(ctx: RequestContext): Future[Seq[DataStoreLookup]] = rows(ctx, Tables.lookups, DataStoreLookup.tableFormat)

  /** The item's setting `propName`, an encrypted value as stored (cipher text). */
  def getSetting(propName: String)(implicit ctx: RequestContext): Future[Option[DataStoreSettingValue]] =
    rows(ctx, Tables.settings, DataStoreSettingValue.tableFormat, Where("prop_name" -> propName)).map(_.headOption)

  /**
   * The settings to export. An encrypted value is re-encrypted under `passphrase`, since the site's own key does not
   * travel; without a passphrase it is left out.
   */
  def exportSettings(ctx: RequestContext, passphrase: Option[String]): Future[Seq[DataStoreSettingValue]] =
    rows(ctx, Tables.settings, DataStoreSettingValue.tableFormat).map(_.map { s =>
      if (!s.encrypted) s else s.copy(value = for (p <- passphrase; v <- s.value) yield encryptionUtil.encrypt(encryptionUtil.decrypt(v), p))
    })

  /** `None` or `All` gives every saved search. */
  def getSavedSearches(ctx: RequestContext, searchType: Option[SearchTypeQuery]): Future[Seq[DataStoreSavedSearch]] =
    rows(ctx, Tables.savedSearches, DataStoreSavedSearch.tableFormat,
      searchType.filter(_ != SearchTypeQuery.All).fold(Where())(t => Where("search_type" -> t.entryName)))

  def getShareDetails(ctx: RequestContext): Future[Seq[DataStoreShareRelationship]] =
    rows(ctx, Tables.shareRelationships, DataStoreShareRelationship.tableFormat)

  def getAllTemplates(ctx: RequestContext): Future[Seq[DataStoreTemplate]] = rows(ctx, Tables.templates, DataStoreTemplate.tableFormat)

  def getJobTemplatesForExport(jobTemplateIds: Seq[String], ctx: RequestContext): Future[Seq[DataStoreJobTemplate]] =
    rows(ctx, Tables.jobTemplates, DataStoreJobTemplate.tableFormat).map(_.filter(t => jobTemplateIds.contains(t.jobTemplateId)))

  private def xrefs(ctx: RequestContext) = rows(ctx, Tables.jobTemplatesToExtPropertyTableDefXref, JobTemplatesToExtPropsXref.tableFormat)

  /** Ids of the extended-property tables the job templates use. */
  def getTableIdsForJobTemplates(jobTemplateIds: Seq[String], ctx: RequestContext): Future[Seq[String]] =
    xrefs(ctx).map(_.filter(x => jobTemplateIds.contains(x.jobTemplateId)).map(_.tableId).distinct)

  /** The tables, their properties and the job templates linked to them. */
  def exportTableDefinitions(tableIds: Set[String], ctx: RequestContext): Future[(Seq[DataStoreExtendedPropertyTableDefinition],
    Seq[DataStoreExtendedPropertyDefinition], Seq[JobTemplatesToExtPropsXref])] = {
    val tables = rows(ctx, Tables.jobExtPropertyTableDefinitions, DataStoreExtendedPropertyTableDefinition.tableFormat)
    val properties = rows(ctx, Tables.jobExtPropertyDefinitions, DataStoreExtendedPropertyDefinition.tableFormat)
    val links = xrefs(ctx)
    for (t <- tables; p <- properties; x <- links)
      yield (t.filter(r => tableIds(r.tableId)), p.filter(r => tableIds(r.tableId)), x.filter(r => tableIds(r.tableId)))
  }

  def getJobTemplateAutomations(jobTemplateIds: Seq[String], ctx: RequestContext): Future[Seq[DataStoreAutomation]] =
    rows(ctx, Tables.jobTemplateAutomations, DataStoreAutomation.tableFormat).map(_.filter(a => jobTemplateIds.contains(a.jobTemplateId)))

  /** Fails with `ResourceNotFound` when the job template has no such automation. */
  def getJobTemplateAutomationById(jobTemplateId: String, automationId: String, ctx: RequestContext): Future[DataStoreAutomation] =
    rows(ctx, Tables.jobTemplateAutomations, DataStoreAutomation.tableFormat, automationWhere(jobTemplateId, automationId))
      .map(_.headOption.getOrElse(throw new ResourceNotFound(s"Automation $automationId of job template $jobTemplateId not found")))

  /** Writes each automation as its own row; completes with the automations that could NOT be written. */
  def addJobTemplateAutomations(automations: Seq[DataStoreAutomation], ctx: RequestContext): Future[Seq[DataStoreAutomation]] =
    Future.traverse(automations)(a => automationLayer(ctx).addFeature(a)(DataStoreAutomation.Row, DataStoreAutomation.tableFormat)
      .map(_ => None).recover { case _ => Some(a) }).map(_.flatten)

  /** `changes` by automation id: name and details (the enabled state is the task's). False when one is not there. */
  def updateJobTemplateAutomations(jobTemplateId: String, changes: Map[String, AutomationUpdate], ctx: RequestContext): Future[Boolean] =
    Future.traverse(changes.toSeq) { case (automationId, change) =>
      automationLayer(ctx).queryObjectIds(automationWhere(jobTemplateId, automationId)).flatMap {
        case Seq(objectId) => automationLayer(ctx).updateFeatures(Seq(JsObject(Seq(FeatureLayer.ObjectIdField -> JsNumber(objectId)) ++
          change.automationName.map("automation_name" -> JsString(_)) ++ change.details.map("details" -> JsString(_))))).map(_ => true)
        case _ => Future.successful(false)
      }
    }.map(_.forall(identity))

  /** False when one of the automations is not there. */
  def deleteJobTemplateAutomations(jobTemplateId: String, automationIds: Seq[String], ctx: RequestContext): Future[Boolean] =
    Future.traverse(automationIds)(id => automationLayer(ctx).deleteFeatures(automationWhere(jobTemplateId, id)).map(_.nonEmpty))
      .map(_.forall(identity))

  /** Drops what is cached of the item's configuration: the layout of its feature service, read again when next used. */
  def clearCachedData(implicit ctx: RequestContext): Future[Done] = Future.successful {
    featureLayerFactory.clearCachedLayers(ctx)
    Done
  }
}

/**
 * A portal group and the workflow roles it holds.
 */
case class GroupDetails(groupId: String, roles: Seq[String])

object GroupDetails {
  implicit val format: Format[GroupDetails] = Json.format[GroupDetails]
}
