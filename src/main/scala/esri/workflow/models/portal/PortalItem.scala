package esri.workflow.models.portal

import play.api.libs.json.{Format, Json}

/** A portal item (`content/items/<id>`); `url` and `privateUrl` are set for service items. */
case class PortalItem(id: String, title: String, url: Option[String] = None, privateUrl: Option[String] = None)

object PortalItem {
  implicit val format: Format[PortalItem] = Json.format[PortalItem]
}
