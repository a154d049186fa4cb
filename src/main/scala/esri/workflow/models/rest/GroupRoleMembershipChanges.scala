package esri.workflow.models.rest

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

/**
 * Roles to give a group and roles to take from it.
 */
case class GroupRoleMembershipChanges(add: GroupRoleMembership = GroupRoleMembership(Nil),
                                      remove: GroupRoleMembership = GroupRoleMembership(Nil))

object GroupRoleMembershipChanges {
  /**
   * A missing `add` or `remove` reads as no roles.
   */
  implicit val format: Format[GroupRoleMembershipChanges] = Jsonx.formatCaseClassUseDefaults[GroupRoleMembershipChanges]
}
