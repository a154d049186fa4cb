package esri.workflow.models.da

import esri.workflow.da.featureLayer.{StandardHitReader, StandardIndexable}
import play.api.libs.json.{Format, JsObject, Json, OFormat, Writes}

/**
 * A workflow role and its privileges; groups get roles by `roleName` (see `RoleGroup`).
 */
case class DataStoreRole(roleId: Option[String], roleName: String, description: Option[String], privileges: Seq[String])

object DataStoreRole {
  implicit val format: OFormat[DataStoreRole] = Json.format[DataStoreRole]

  /**
   * Writes a role; without `includeRoleId` the store's own id is left out (as in an export, whose roles get new
   * ids where they are imported).
   */
  def getWriter(includeRoleId: Boolean): Writes[DataStoreRole] = {
    if (includeRoleId) format else format.transform((o: JsObject) => o - "roleId")
  }

  /** The row of the roles table: `privileges` held as JSON text. */
  val tableFormat: Format[DataStoreRole] = StandardIndexable.tableFormat(format, "privileges")

  implicit object Row extends StandardIndexable[DataStoreRole] with StandardHitReader[DataStoreRole]
}
