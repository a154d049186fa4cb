package esri.workflow.models.da

import play.api.libs.json.{Format, Json}

/**
 * A portal group that holds a workflow role.
 */
case class RoleGroup(groupId: String, roleName: String)

object RoleGroup {
  implicit val format: Format[RoleGroup] = Json.format[RoleGroup]
}
