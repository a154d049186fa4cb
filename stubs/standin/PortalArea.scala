// Part of the host stand-in (see HostStandIn.scala): the portal's sharing REST API, under /portal/sharing/rest.
package standin

import play.api.libs.json._

class PortalArea(host: HostStandIn) {
  private val rest = "/portal/sharing/rest"

  host.route("GET", s"$rest/portals/self/servers") { req =>
    host.withUser(req) { _ =>
      Resp.json(Json.obj("servers" -> Json.arr(
        Json.obj("url" -> host.serverUrl, "adminUrl" -> host.serverUrl, "serverRole" -> "HOSTING_SERVER"))))
    }
  }
}
