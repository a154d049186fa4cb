package esri.workflow.da

import java.nio.file.Paths
import javax.inject.Inject

import esri.workflow.WorkflowConstants.CreateItem.schemaFolder
import esri.workflow.WorkflowConstants._
import esri.workflow.exceptions.{ ErrorName, WorkflowConfigurationException }
import esri.workflow.utils.ConfigUtils
import play.api.libs.json._
import play.api.libs.json.Reads._

import scala.concurrent.ExecutionContext

private[da] class ViewHelpers @Inject()(val configUtils: ConfigUtils, implicit val ec: ExecutionContext) {

  private val logger = play.api.Logger(getClass)

  /**
    * Transforms json from the view layer definition template, for use in addToDefinition requests.  This also
    * populates the nativeSql parameter for the view if provided.
    *
    * @param json json of the layer definition for the view
    * @param viewName name of the view
    * @param viewNameMap mapping of view names
    * @param itemId id of the service item
    * @param layerIdMap mapping of layer names to ids
    * @param nativeSql the sql statement for the view
    * @return the transformed layer and table entries for the view
    */
  private[da] def transformAddToDefinitionForViews(json: JsObject, viewName: String, viewNameMap: Map[String, String],
                                                   itemId: String, layerIdMap: Map[String, Int], nativeSql: Option[String]): (Seq[JsObject], Seq[JsObject]) = {

    // Replaces every "{itemId}" in sourceServiceName, so "{itemId}_svc" with itemId abc becomes
    // "abc_svc". A missing or non-string field makes the transform fail.
    val itemIdTransformer =  (__ \ "sourceServiceName").json.update(of[JsString]
      .map{ case JsString(string) => JsString(string.replace("{itemId}", itemId)) })

    // An unknown layer name throws instead of yielding a JsError, so it is not caught by the
    // getOrElse fallbacks. With layerIdMap Jobs -> 0, "Jobs" becomes the number 0.
    val layerIdTransformer = (__ \ "sourceLayerId").json.update(of[JsString]
      .map{ case JsString(string) =>
        JsNumber(layerIdMap.getOrElse(string, {
          logger.error(s"Unable to transform view json. Unable to get layer id for layer name = $string")
          throw WorkflowConfigurationException.fromName(ErrorName.UnableToTransformViewJson)
        }))
      })

    // The orElse pick leaves the object as is when relatedTables is absent or not an array. Each
    // entry present must carry both sourceServiceName and sourceLayerId, or this throws.
    val relatedTablesItemIdTransformer = ((__ \ "relatedTables").json.update(of[JsArray]
        .map{ case JsArray(array) =>
          JsArray(array.map{
            value => value.transform(itemIdTransformer andThen layerIdTransformer).getOrElse {
              logger.error(s"Unable to transform view json. Error when transforming relatedTables.")
              throw WorkflowConfigurationException.fromName(ErrorName.UnableToTransformViewJson)
            }})
        }) orElse (__.json.pick[JsObject]))

    // The old name is ignored. viewName is mapped through viewNameMap, or kept as is when it has
    // no entry.
    val viewNameTransform = (__ \ "name").json.update(of[JsString]
      .map{ case JsString(string) => JsString(viewNameMap.getOrElse(viewName, viewName)) })

    // The table is rewritten in three passes: item id, then layer id, then related tables. Any
    // missing field fails the whole layer.
    val viewTransform = (__ \ FeatureLayerProperties.AdminLayerInfo \  "viewLayerDefinition" \ "table").json.update(itemIdTransformer)
      .andThen((__ \ FeatureLayerProperties.AdminLayerInfo \ "viewLayerDefinition" \ "table").json.update(layerIdTransformer))
      .andThen((__ \ FeatureLayerProperties.AdminLayerInfo \ "viewLayerDefinition" \ "table").json.update(relatedTablesItemIdTransformer))
      .andThen(viewNameTransform)

    // Runs only after viewTransform succeeds, and overwrites any nativeSql already in
    // viewLayerDefinition.
    val maybeNativeSqlTransform: Option[Reads[JsObject]] = nativeSql.map { sql =>
      (__ \ FeatureLayerProperties.AdminLayerInfo \ "viewLayerDefinition").json
        .update((__).json.update((__ \ "nativeSql").json.put(JsString(sql))))
    }

    def transformLayerOrTable(layerOrTable: JsValue): JsObject = {
      val result = layerOrTable.transform(viewTransform).getOrElse {
        throw WorkflowConfigurationException.fromName(ErrorName.UnableToTransformViewJson)
      }
      maybeNativeSqlTransform.map{ rds =>
          result.transform(rds) match {
            case JsSuccess(json, _) => json
            case JsError(err) =>
              logger.error(s"Unable to transform view json. Unable to add the nativeSql parameter")
              throw WorkflowConfigurationException.fromName(ErrorName.UnableToTransformViewJson)
          }
        }.getOrElse(result)
    }

    // Missing or non-array "layers" or "tables" yields an empty Seq rather than an error.
    val layers: Seq[JsObject] = (json \ "layers").validate[JsArray]
      .map(_.value.map(transformLayerOrTable).toSeq)
      .getOrElse(Seq.empty)

    val tables: Seq[JsObject] = (json \ "tables").validate[JsArray]
      .map(_.value.map(transformLayerOrTable).toSeq)
      .getOrElse(Seq.empty)

    (layers, tables)
  }

  /**
    * Creates the v_job_search sql and the v_job_search_ext sql, the latter including the external property information.
    *
    * @param schemaTableMap the mapping of layer names to table names for the schema
    * @param extPropertiesSelectClause the select clause for the external properties portion of the v_job_search_ext view
    * @param extPropertiesJoinClause the join clause for the external properties portion of the v_job_search_ext view
    * @return map of view names to the sql
    */
  private[da] def getNativeSqlMap(schemaTableMap:  Map[String, String], extPropertiesSelectClause: Option[String] = None,
                                  extPropertiesJoinClause: Option[String] = None): Map[String, String] = {
    val jobSearchTemplate = configUtils.getConfigFile(Paths.get(schemaFolder, "v_job_search_postgres.sql").toString)
    val jobSearchTemplateWithTables = schemaTableMap
      .foldLeft(jobSearchTemplate){
        case (sql, layerInfo) =>
          // Replaces every {key} placeholder with its table name, for example {jobs} -> t_jobs.
          sql.replaceAll("\\{" + layerInfo._1 + "\\}", layerInfo._2)
      }

    val selectTextToReplace = "\\{extPropertiesSelect\\}"
    // The base view drops the select placeholder. The ext view fills it and appends the join
    // clause after a space.
    val jobSearchSql = jobSearchTemplateWithTables.replaceAll(selectTextToReplace, "")
    val jobSearchExtSql = jobSearchTemplateWithTables.replaceAll(selectTextToReplace, extPropertiesSelectClause.getOrElse("")) + " " +
      extPropertiesJoinClause.getOrElse("")

    logger.trace("v_job_search view sql: " + jobSearchSql)
    // Both views are always returned, even when there are no ext clauses and their SQL matches
    // apart from a trailing space.
    if (extPropertiesSelectClause.nonEmpty || extPropertiesJoinClause.nonEmpty)
      logger.trace("v_job_search_ext view sql: " + jobSearchExtSql)

    Map((Views.jobSearch, jobSearchSql), (Views.jobSearchExt, jobSearchExtSql))
  }

}
