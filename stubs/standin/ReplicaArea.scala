// Part of the host stand-in (see HostStandIn.scala): replicas of the feature-service area's services. createReplica
// runs as an async job with a status resource; a finished job names its mobile geodatabase file to download (without a
// token) and its replica, whose private branch version `<owner>.<replica name>` the version management area holds.
package standin

import play.api.libs.json._

import java.nio.charset.StandardCharsets.UTF_8
import java.util.UUID
import scala.collection.concurrent.TrieMap

class ReplicaArea(host: HostStandIn) {
  private val root = "/server/rest/services/Hosted/([^/]+)/FeatureServer"
  private val files = "/server/rest/directories/arcgisoutput/replicas"
  /** Replica infos by (service, replica id). */
  private val replicas = TrieMap[(String, String), JsObject]()
  private val jobs = new TimedJobs
  private val downloads = TrieMap[String, Array[Byte]]()

  /** Removes the downloadable file of replica `replicaId`. */
  def deleteResult(replicaId: String): Unit = downloads.filterInPlace((path, _) => !path.startsWith(s"$replicaId/"))

  host.route("POST", s"$root/createReplica") { req =>
    host.withUser(req) { user =>
      val service = req.groups.head
      val tables = host.features.tables(service).map(_.id)
      val layers = req.list("layers").flatMap(_.toIntOption)
      val name = req.param("replicaName").getOrElse("")
      if (tables.isEmpty) Resp.error(400, "Invalid URL")
      else if (name.isEmpty || layers.isEmpty || !layers.forall(tables.contains) || req.param("geometry").isEmpty)
        Resp.error(400, "Unable to create replica.", Seq("Invalid replicaName, layers or geometry."))
      else synchronized {
        if (replicas.exists { case ((s, _), r) => s == service && (r \ "replicaName").as[String] == name })
          Resp.error(400, "Unable to create replica.", Seq(s"Replica '$name' already exists."))
        else {
          val id = UUID.randomUUID().toString
          val version = s"$user.$name"
          host.versions.addVersion(service, version, "private")
          replicas.put((service, id), Json.obj("replicaName" -> name, "replicaID" -> id, "replicaOwner" -> user,
            "replicaVersion" -> version, "layers" -> layers.map(l => Json.obj("id" -> l))))
          val file = s"$id/${name.replaceAll("\\W", "_")}.geodatabase"
          downloads.put(file, s"SQLite format 3\u0000replica $name of $service".getBytes(UTF_8))
          jobs.start(id, Json.obj("replicaName" -> name, "replicaID" -> id, "resultUrl" -> s"${host.baseUrl}$files/$file"))
          Resp.json(Json.obj("statusUrl" -> s"${host.serviceUrl(service)}/createReplica/$id"))
        }
      }
    }
  }

  host.route("GET", s"$root/createReplica/([^/]+)")(req => host.withUser(req)(_ => jobs.status(req.groups(1))))

  host.route("GET", s"$root/replicas/([^/]+)") { req =>
    host.withUser(req)(_ => replicas.get((req.groups.head, req.groups(1))).map(Resp.json(_))
      .getOrElse(Resp.error(400, "Replica does not exist.")))
  }

  host.route("GET", s"$files/(.+)") { req =>
    downloads.get(req.groups.head).map(Resp(200, _, "application/octet-stream")).getOrElse(Resp(404, Array.emptyByteArray, "text/plain"))
  }
}
