// Part of the host stand-in (see HostStandIn.scala): the portal's scheduled tasks of users, with a limit of tasks per
// user, and the record of the organizations' purchases, from which licences are read. No organization holds a
// purchase here, so the advanced licence is always refused.
package standin

import play.api.libs.json._

import scala.collection.concurrent.TrieMap

class TaskArea(host: HostStandIn) {
  private val tasks = "/portal/sharing/rest/community/users/([^/]+)/tasks"
  /** Tasks a user may have. */
  val taskLimit = 10

  /** Tasks by id, each with its owner. */
  private val store = TrieMap[String, (String, JsObject)]()

  private def task(req: Req, user: String)(handler: JsObject => Resp): Resp =
    store.get(req.groups(1)).filter(_._1 == user).map(t => handler(t._2))
      .getOrElse(Resp.error(404, s"Task '${req.groups(1)}' not found."))

  host.route("POST", s"$tasks/createTask") { req =>
    host.portal.asOwner(req) { user =>
      val cron = Seq("minute", "hour", "dayOfMonth", "month", "dayOfWeek").map(f => f -> req.param(f))
      synchronized {
        if (store.values.count(_._1 == user) >= taskLimit)
          Resp.error(400, "Task limit reached.", Seq(s"A user may have at most $taskLimit scheduled tasks."))
        else if (cron.exists(_._2.isEmpty) || req.param("type").isEmpty)
          Resp.error(400, "Invalid task: a type and every cron field are required.")
        else {
          val id = HostStandIn.newId()
          store.put(id, user -> Json.obj("id" -> id, "title" -> req.param("title"), "type" -> req.param("type"),
            "itemId" -> req.param("itemId"), "parameters" -> req.jsonParam("parameters"), "active" -> true,
            "cronSchedule" -> JsObject(cron.map { case (f, v) => f -> JsString(v.get) }),
            "startDate" -> req.param("startDate").map(_.toLong), "endDate" -> req.param("endDate").map(_.toLong),
            "maxOccurrences" -> req.param("maxOccurrences").fold(-1)(_.toInt)))
          Resp.ok("id" -> id)
        }
      }
    }
  }

  host.route("GET", s"$tasks/([^/]+)") { req =>
    host.portal.asOwner(req)(user => task(req, user)(Resp.json(_)))
  }

  host.route("POST", s"$tasks/([^/]+)/(enable|disable|delete)") { req =>
    host.portal.asOwner(req) { user =>
      task(req, user) { json =>
        val id = req.groups(1)
        if (req.groups(2) == "delete") store.remove(id)
        else store.put(id, user -> (json + ("active" -> JsBoolean(req.groups(2) == "enable"))))
        Resp.ok()
      }
    }
  }

  host.route("GET", "/portal/sharing/rest/portals/([^/]+)/purchases") { req =>
    host.withUser(req)(_ => Resp.json(Json.obj("purchases" -> Json.arr())))
  }
}
