// Part of the host stand-in (see HostStandIn.scala): the version management service of the hosting server's feature
// services, under /server/rest/services/Hosted/<service>/VersionManagementServer: branch versions (listed with their
// names and GUIDs), read and edit sessions, reconcile (with post; as an async job on request) and alter.
package standin

import play.api.libs.json._

import java.util.UUID
import scala.collection.concurrent.TrieMap

class VersionManagementArea(host: HostStandIn) {
  private val root = "/server/rest/services/Hosted/([^/]+)/VersionManagementServer"

  /** A branch version named `owner.name`; `conflicting` makes its reconciles meet a conflict. */
  class Version(val guid: String, @volatile var name: String, val access: String) {
    val readers = TrieMap[String, Unit]()
    @volatile var editor: Option[String] = None
    @volatile var conflicting = false
    def owner: String = name.split('.').head
    def sessions: Int = synchronized(readers.size + editor.size)
  }

  private val services = TrieMap[String, TrieMap[String, Version]]()
  /** Async reconciles: when each completes, and its result. */
  private val jobs = TrieMap[String, (Long, JsObject)]()
  /** Users who administer the versions (may alter anyone's). */
  val administrators = TrieMap[String, Unit]()

  private def key(guid: String) = guid.stripPrefix("{").stripSuffix("}").toUpperCase

  /** Adds version `name` (`owner.name`) to the service with its access (public, protected or private); returns its GUID. */
  def addVersion(service: String, name: String, access: String = "public"): String = {
    val guid = s"{${UUID.randomUUID().toString.toUpperCase}}"
    services.getOrElseUpdate(service, TrieMap()).put(key(guid), new Version(guid, name, access))
    guid
  }

  def version(service: String, guid: String): Version = services(service)(key(guid))

  def removeVersion(service: String, name: String): Unit = services(service).filterInPlace((_, v) => v.name != name)

  private def can(user: String, v: Version, access: Set[String]) = v.owner == user || administrators.contains(user) || access(v.access)

  private def ok(fields: (String, Json.JsValueWrapper)*) = Resp.json(Json.obj("success" -> true) ++ Json.obj(fields: _*))
  private val locked = Resp.error(400, "Operation failed.", Seq("The version is locked by another session."))

  host.route("GET", s"$root/versions") { req =>
    host.withUser(req) { user =>
      val visible = services.get(req.groups.head).toSeq.flatMap(_.values).filter(can(user, _, Set("public", "protected")))
      ok("versions" -> visible.map(v => Json.obj("versionName" -> v.name, "versionGuid" -> v.guid)))
    }
  }

  host.route("POST", s"$root/versions/([^/]+)/(\\w+)") { req =>
    host.withUser(req) { user =>
      val session = req.param("sessionId").getOrElse("")
      def flag(name: String) = req.param(name).contains("true")
      services.get(req.groups.head).flatMap(_.get(key(req.groups(1)))).map(v => v.synchronized(req.groups(2) match {
        case "startReading" if !can(user, v, Set("public", "protected")) => Resp.error(403, "Access to the version is denied.")
        case "startReading" if v.editor.nonEmpty => locked
        case "startReading" => v.readers.put(session, ()); ok()
        case "startEditing" if !v.readers.contains(session) => Resp.error(400, "Operation failed.", Seq("No read session."))
        case "startEditing" if !can(user, v, Set("public")) => Resp.error(403, "Editing the version is denied.")
        case "startEditing" if v.editor.nonEmpty || v.readers.size > 1 => locked
        case "startEditing" => v.editor = Some(session); ok()
        case "stopEditing" if v.editor.contains(session) => v.editor = None; ok()
        case "stopReading" if v.readers.contains(session) && !v.editor.contains(session) => v.readers.remove(session); ok()
        case "reconcile" if v.editor.contains(session) =>
          val result = Json.obj("success" -> true, "hasConflicts" -> v.conflicting, "moment" -> System.currentTimeMillis(),
            "didPost" -> (flag("withPost") && !v.conflicting))
          if (!flag("async")) Resp.json(result) else {
            val id = UUID.randomUUID().toString.replace("-", "")
            jobs.put(id, (System.currentTimeMillis() + 500, result))
            Resp.json(Json.obj("statusUrl" -> s"${host.serverUrl}/rest/services/Hosted/${req.groups.head}/VersionManagementServer/jobs/$id"))
          }
        case "alter" if !can(user, v, Set.empty) =>
          Resp.error(403, "Only the version owner or a version administrator can alter the version.")
        case "alter" =>
          val name = req.param("versionName").getOrElse(v.name.split('.').last)
          v.name = s"${req.param("ownerName").getOrElse(v.owner)}.$name"
          ok()
        case op => Resp.error(400, s"Unable to complete operation '$op'.", Seq("Invalid session or operation."))
      })).getOrElse(Resp.error(400, "Version not found."))
    }
  }

  host.route("GET", s"$root/jobs/([^/]+)") { req =>
    host.withUser(req)(_ => jobs.get(req.groups(1)).map { case (doneAt, result) =>
      val now = System.currentTimeMillis()
      Resp.json(Json.obj("submissionTime" -> (doneAt - 500), "lastUpdatedTime" -> math.min(now, doneAt)) ++
        (if (now < doneAt) Json.obj("status" -> "InProgress") else result + ("status" -> JsString("Completed"))))
    }.getOrElse(Resp.notFound))
  }
}
