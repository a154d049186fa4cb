/*
 * Calls ViewHelpers directly. One test has transformAddToDefinitionForViews turn a view template
 * into an addToDefinition layer and refuse unknown layer names. The other checks the job search
 * SQL that getNativeSqlMap builds, with and without extension columns and a join.
 */
package esri.workflow.da

import esri.workflow.WithApp
import esri.workflow.WorkflowConstants.Views
import esri.workflow.exceptions.ErrorName.UnableToTransformViewJson
import esri.workflow.exceptions.WorkflowConfigurationException
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json._

/** In package `da`, whose private `ViewHelpers` serves `AdminDB` (see item/WorkflowItemTest for the views it builds). */
class ViewHelpersTest extends WithApp {
  private lazy val helpers = inject[ViewHelpers]

  /**
   * A view source that uses the {itemId} placeholder and names its layer instead of giving its id.
   */
  private def source(layer: String) = Json.obj("sourceServiceName" -> "schema_{itemId}", "sourceLayerId" -> layer)
  private val template = Json.obj("layers" -> Json.arr(Json.obj("name" -> "old", "adminLayerInfo" -> Json.obj("viewLayerDefinition" ->
    Json.obj("nativeSql" -> "SELECT 0", "table" -> (source("jobs") + ("relatedTables" -> Json.arr(source("jobProgress")))))))))

  @Test def transformsAViewTemplateForAddToDefinition(): Unit = {
    // With view key "v" renamed to "View", item abc, ids jobs -> 2 and jobProgress -> 5, and a SQL
    // override, the layer gets the new name, schema_abc as its service, numeric layer ids (in
    // relatedTables too) and the given nativeSql.
    val (Seq(layer), tables) = helpers.transformAddToDefinitionForViews(template, "v", Map("v" -> "View"), "abc",
      Map("jobs" -> 2, "jobProgress" -> 5), Some("SELECT 1"))
    val view = layer \ "adminLayerInfo" \ "viewLayerDefinition"
    assertEquals(Nil, tables)
    assertEquals(JsString("View"), (layer \ "name").get)
    assertEquals(Json.obj("sourceServiceName" -> "schema_abc", "sourceLayerId" -> 2,
      "relatedTables" -> Json.arr(Json.obj("sourceServiceName" -> "schema_abc", "sourceLayerId" -> 5))), (view \ "table").get)
    assertEquals(JsString("SELECT 1"), (view \ "nativeSql").get)

    // an unknown layer name, also in a related table, refuses the template
    Seq(Map("jobs" -> 2), Map("jobProgress" -> 5)).foreach { ids =>
      // A missing id for the top table or for the related table fails with a
      // WorkflowConfigurationException named UnableToTransformViewJson.
      val e = assertThrows(classOf[WorkflowConfigurationException], () => helpers.transformAddToDefinitionForViews(template, "v",
        Map.empty, "abc", ids, None))
      assertEquals(Some(UnableToTransformViewJson), e.name)
    }
  }

  @Test def buildsTheJobSearchSqlFromItsTemplate(): Unit = {
    // The extra columns go after j.diagram_version and the join goes after the FROM, both only in
    // jobSearchExt; jobSearch ends at FROM t_jobs j.
    val sql = helpers.getNativeSqlMap(Map("jobs" -> "t_jobs"), Some(", e.priority"), Some("LEFT JOIN t_ext e ON e.job_id = j.job_id"))
    assertEquals(Set(Views.jobSearch, Views.jobSearchExt), sql.keySet)
    assertTrue(sql(Views.jobSearch).trim.endsWith("j.diagram_version\nFROM t_jobs j"), sql(Views.jobSearch))
    assertTrue(sql(Views.jobSearchExt).contains("j.diagram_version, e.priority\nFROM t_jobs j"), sql(Views.jobSearchExt))
    assertTrue(sql(Views.jobSearchExt).endsWith(" LEFT JOIN t_ext e ON e.job_id = j.job_id"))
  }
}
