/*
 * Maps one link between a job template and an extended-property table to JSON and to a table row.
 * Each row carries a single `tableId`, so a template that uses several tables has one row per
 * table.
 */
package esri.workflow.models.da

import esri.workflow.da.featureLayer.{StandardHitReader, StandardIndexable}
import play.api.libs.json.{Format, Json, OFormat}

/**
 * Links a job template to an extended-property table its jobs use.
 */
case class JobTemplatesToExtPropsXref(jobTemplateId: String, tableId: String)

object JobTemplatesToExtPropsXref {
  implicit val format: OFormat[JobTemplatesToExtPropsXref] = Json.format[JobTemplatesToExtPropsXref]

  val tableFormat: Format[JobTemplatesToExtPropsXref] = StandardIndexable.tableFormat(format)

  implicit object Row extends StandardIndexable[JobTemplatesToExtPropsXref] with StandardHitReader[JobTemplatesToExtPropsXref]
}
