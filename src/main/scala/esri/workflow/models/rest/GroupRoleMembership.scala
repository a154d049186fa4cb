/*
 * Carries a list of workflow role names, read and written as JSON with a `roles` array.
 */
package esri.workflow.models.rest

import play.api.libs.json.{Format, Json}

/**
 * Names of workflow roles.
 */
case class GroupRoleMembership(roles: Seq[String])

object GroupRoleMembership {
  implicit val format: Format[GroupRoleMembership] = Json.format[GroupRoleMembership]
}
