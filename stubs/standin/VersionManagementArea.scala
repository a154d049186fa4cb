// Part of the host stand-in (see HostStandIn.scala): the version management service of the hosting server's feature
// services, under /server/rest/services/Hosted/<service>/VersionManagementServer: branch versions (listed with their
// names and GUIDs), read and edit sessions, reconcile (with post; as an async job on request) and alter.
package standin

import play.api.libs.json._

import java.util.UUID
import scala.collection.concurrent.TrieMap

/**
 * Keeps each service's branch versions in memory, keyed by their GUID with braces stripped and
 * upper-cased, so that braced and lower-case GUIDs in a URL find the same version. Read and edit
 * sessions of a version change only while that version's monitor is held. A reconcile answers with
 * a fixed result built from the `conflicting` flag, either at once or as a timed job whose status
 * the jobs route serves.
 */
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
  /** Async reconciles. */
  private val jobs = new TimedJobs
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

  private val locked = Resp.error(400, "Operation failed.", Seq("The version is locked by another session."))

  host.route("GET", s"$root/versions") { req =>
    host.withUser(req) { user =>
      val visible = services.get(req.groups.head).toSeq.flatMap(_.values).filter(can(user, _, Set("public", "protected")))
      Resp.ok("versions" -> visible.map(v => Json.obj("versionName" -> v.name, "versionGuid" -> v.guid)))
    }
  }

  host.route("POST", s"$root/versions/([^/]+)/(\\w+)") { req =>
    host.withUser(req) { user =>
      val session = req.param("sessionId").getOrElse("")
      def flag(name: String) = req.param(name).contains("true")
      services.get(req.groups.head).flatMap(_.get(key(req.groups(1)))).map(v => v.synchronized(req.groups(2) match {
        case "startReading" if !can(user, v, Set("public", "protected")) => Resp.error(403, "Access to the version is denied.")
        case "startReading" if v.editor.nonEmpty => locked
        case "startReading" => v.readers.put(session, ()); Resp.ok()
        case "startEditing" if !v.readers.contains(session) => Resp.error(400, "Operation failed.", Seq("No read session."))
        case "startEditing" if !can(user, v, Set("public")) => Resp.error(403, "Editing the version is denied.")
        case "startEditing" if v.editor.nonEmpty || v.readers.size > 1 => locked
        case "startEditing" => v.editor = Some(session); Resp.ok()
        case "stopEditing" if v.editor.contains(session) => v.editor = None; Resp.ok()
        case "stopReading" if v.readers.contains(session) && !v.editor.contains(session) => v.readers.remove(session); Resp.ok()
        case "reconcile" if v.editor.contains(session) =>
          val result = Json.obj("success" -> true, "hasConflicts" -> v.conflicting, "moment" -> System.currentTimeMillis(),
            "didPost" -> (flag("withPost") && !v.conflicting))
          if (!flag("async")) Resp.json(result) else {
            val id = HostStandIn.newId()
            jobs.start(id, result)
            Resp.json(Json.obj("statusUrl" -> s"${host.serverUrl}/rest/services/Hosted/${req.groups.head}/VersionManagementServer/jobs/$id"))
          }
        case "alter" if !can(user, v, Set.empty) =>
          Resp.error(403, "Only the version owner or a version administrator can alter the version.")
        case "alter" =>
          v.name = s"${req.param("ownerName").getOrElse(v.owner)}.${v.name.split('.').last}"
          Resp.ok()
        case op => Resp.error(400, s"Unable to complete operation '$op'.", Seq("Invalid session or operation."))
      })).getOrElse(Resp.error(400, "Version not found."))
    }
  }

  host.route("GET", s"$root/jobs/([^/]+)")(req => host.withUser(req)(_ => jobs.status(req.groups(1))))
}
