// Part of the host stand-in (see HostStandIn.scala): a feature service's asynchronous extractChanges operation, its
// job status and its result, over the rows the feature-service area holds. Each extraction records the layers' rows
// under a new server generation; one sent with `layerServerGens` reports the inserts, updates and deletes since then.
package standin

import play.api.libs.json._

import java.util.concurrent.atomic.AtomicLong
import scala.collection.concurrent.TrieMap

class ExtractChangesArea(host: HostStandIn) {
  private val root = "/server/rest/services/Hosted/([^/]+)/FeatureServer/extractChanges"
  private val generations = new AtomicLong()
  /** The rows of (service, layer id) at each server generation handed out. */
  private val snapshots = TrieMap[(String, Int, Long), Map[Long, JsObject]]()
  /** Jobs: whether their status was read yet (the first read finds them in progress), and their result. */
  private val jobs = TrieMap[String, (Boolean, JsObject)]()

  private def extract(service: String, req: Req): Resp = {
    val tables = host.features.tables(service).map(t => t.id -> t.synchronized(t.rows.toMap)).toMap
    val layers = req.param("layers").map(_.stripPrefix("[").stripSuffix("]").split(',').map(_.trim.toInt).toSeq)
      .getOrElse(tables.keys.toSeq.sorted)
    val since = req.jsonParam("layerServerGens").toSeq.flatMap(_.as[Seq[JsObject]])
      .map(g => (g \ "id").as[Int] -> snapshots.get((service, (g \ "id").as[Int], (g \ "serverGen").as[Long]))).toMap
    if (tables.isEmpty || !layers.forall(tables.contains) || since.values.exists(_.isEmpty))
      return Resp.error(400, "Unable to extract changes.", Seq("Invalid layers or layerServerGens."))
    val gen = generations.incrementAndGet()
    def wanted(flag: String, edits: => Seq[JsValue]) = if (req.param(flag).contains("true")) edits else Nil
    val edits = layers.map { id =>
      val (before, now) = (since.get(id).flatten.getOrElse(Map.empty), tables(id))
      snapshots.put((service, id, gen), now)
      Json.obj("id" -> id, "features" -> Json.obj(
        "adds" -> wanted("returnInserts", now.filter(r => !before.contains(r._1)).values.toSeq),
        "updates" -> wanted("returnUpdates", now.filter(r => before.get(r._1).exists(_ != r._2)).values.toSeq),
        "deleteIds" -> wanted("returnDeletes", before.keys.filterNot(now.contains).toSeq.map(JsNumber(_)))))
    }
    val id = s"extract$gen"
    jobs.put(id, (false, Json.obj("layerServerGens" -> layers.map(l => Json.obj("id" -> l, "serverGen" -> gen)), "edits" -> edits)))
    Resp.json(Json.obj("statusUrl" -> s"${host.serviceUrl(service)}/extractChanges/jobs/$id"))
  }

  host.route("*", root)(req => host.withUser(req)(_ => extract(req.groups.head, req)))

  host.route("*", s"$root/jobs/([^/]+)")(req => host.withUser(req)(_ => jobs.get(req.groups(1)).map { case (read, result) =>
    jobs.put(req.groups(1), (true, result))
    if (!read) Resp.json(Json.obj("status" -> "InProgress"))
    else Resp.json(Json.obj("status" -> "Completed", "responseType" -> "esriExtractChangesResponseTypeEdits",
      "resultUrl" -> s"${host.baseUrl}${req.path}/result"))
  }.getOrElse(Resp.notFound)))

  host.route("*", s"$root/jobs/([^/]+)/result")(req =>
    host.withUser(req)(_ => jobs.get(req.groups(1)).filter(_._1).map(j => Resp.json(j._2)).getOrElse(Resp.notFound)))
}
