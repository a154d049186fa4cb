/*
 * Maps a group's hold on a workflow role to JSON and to a table row. The role is named rather than
 * given by id, so `roleName` has to match a role's `roleName`.
 */
package esri.workflow.models.da

import esri.workflow.da.featureLayer.{StandardHitReader, StandardIndexable}
import play.api.libs.json.{Format, Json, OFormat}

/**
 * A portal group that holds a workflow role.
 */
case class RoleGroup(groupId: String, roleName: String)

object RoleGroup {
  implicit val format: OFormat[RoleGroup] = Json.format[RoleGroup]

  val tableFormat: Format[RoleGroup] = StandardIndexable.tableFormat(format)

  implicit object Row extends StandardIndexable[RoleGroup] with StandardHitReader[RoleGroup]
}
