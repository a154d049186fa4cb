// Part of the host stand-in (see HostStandIn.scala): the hosting server's feature services under
// /server/rest/services/Hosted/<service>/FeatureServer: service info, layers and tables with query, edits and
// attachments, and async job status resources. Every request needs a token the host issued.
package standin

import esri.workflow.WorkflowConstants
import play.api.libs.json._

import java.nio.charset.StandardCharsets.ISO_8859_1
import java.util.concurrent.atomic.AtomicLong
import scala.collection.concurrent.TrieMap
import scala.collection.mutable

/**
 * Keeps feature services in memory, each a list of tables whose rows and attachments are guarded
 * by the table's own lock, and serves their info, query, add, update, delete, attachment and
 * job-status routes; a single counter hands out object ids, attachment ids and job ids alike.
 */
class FeatureServiceArea(host: HostStandIn) {
  private val services = TrieMap[String, Service]()
  /** Async jobs: the statuses each still has to report (the last one stays). */
  private val asyncJobs = TrieMap[String, List[String]]()
  private val ids = new AtomicLong()
  private val root = "/server/rest/services/Hosted/([^/]+)/FeatureServer"

  case class Attachment(id: Long, name: String, contentType: String, data: Array[Byte])

  class Table(val id: Int, val name: String, val geometryType: Option[String]) {
    val rows = mutable.LinkedHashMap[Long, JsObject]()
    val attachments = mutable.Map[Long, List[Attachment]]()
  }

  class Service(val properties: JsObject, @volatile var tables: Seq[Table]) {
    def info: JsObject = properties ++ Json.obj(
      "layers" -> tables.filter(_.geometryType.nonEmpty).map(t => Json.obj("id" -> t.id, "name" -> t.name, "geometryType" -> t.geometryType)),
      "tables" -> tables.filter(_.geometryType.isEmpty).map(t => Json.obj("id" -> t.id, "name" -> t.name)))
  }

  /** Creates (or replaces) service `name` with the tables and the (name, geometry type) layers; returns its URL. */
  def createService(name: String, tables: Seq[String], layers: Seq[(String, String)] = Nil,
                    properties: JsObject = Json.obj()): String = {
    val all = (layers.map { case (n, g) => (n, Some(g)) } ++ tables.map(_ -> None)).zipWithIndex
      .map { case ((n, g), i) => new Table(i, n, g) }
    services.put(name, new Service(properties, all))
    host.serviceUrl(name)
  }

  /** The schema service of workflow item `itemId`: its tables and its job location layers. */
  def createSchemaService(itemId: String): String = {
    import WorkflowConstants.Tables._
    createService(s"${WorkflowConstants.schemaBaseName}_$itemId", Seq(logs, jobs, jobProgress, diagrams, jobAttachments, jobActionOutputs, jobComments,
      settings, jobTemplates, jobTemplateAutomations, roles, roleGroups, lookups, savedSearches, shareRelationships, templates,
      jobExtPropertyDefinitions, jobExtPropertyTableDefinitions, jobTemplatesToExtPropertyTableDefXref, schemaVersion),
      WorkflowConstants.Layers.layerNameMap.keys.toSeq.map(n => n -> Map("points" -> "esriGeometryPoint",
        "lines" -> "esriGeometryPolyline", "polygons" -> "esriGeometryPolygon")(n.split('_').last)))
  }

  private def table(service: String, name: String): Table =
    services(service).tables.find(_.name == name).getOrElse(throw new NoSuchElementException(name))

  /** Adds features (`{"attributes": …, "geometry": …}`) to a table; returns their object ids. */
  def add(service: String, tableName: String, features: JsObject*): Seq[Long] = add(table(service, tableName), features)

  /** The tables and layers of service `name` (none when it does not exist). */
  def tables(name: String): Seq[Table] = services.get(name).toSeq.flatMap(_.tables)

  /** Adds (name, geometry type) tables and layers to service `name`; returns their ids. */
  def addTables(name: String, added: Seq[(String, Option[String])]): Seq[Int] = synchronized {
    val service = services(name)
    val ids = added.indices.map(_ + service.tables.size)
    service.tables ++= added.zip(ids).map { case ((n, g), id) => new Table(id, n, g) }
    ids
  }

  /** The features of a table, each with its `objectid` among the attributes. */
  def rows(service: String, tableName: String): Seq[JsObject] = {
    val t = table(service, tableName)
    t.synchronized(t.rows.values.toSeq)
  }

  def attachments(service: String, tableName: String, objectId: Long): Seq[Attachment] = {
    val t = table(service, tableName)
    t.synchronized(t.attachments.getOrElse(objectId, Nil))
  }

  /** Starts an async job reporting `statuses` one per status request, then the last; returns its status URL. */
  def startJob(service: String, statuses: String*): String = {
    val id = s"job${ids.incrementAndGet()}"
    asyncJobs.put(id, statuses.toList)
    s"${host.serviceUrl(service)}/jobs/$id"
  }

  private def add(t: Table, features: Seq[JsObject]): Seq[Long] = t.synchronized(features.map { f =>
    val oid = ids.incrementAndGet()
    t.rows.put(oid, f + ("attributes" -> ((f \ "attributes").as[JsObject] + ("objectid" -> JsNumber(oid)))))
    oid
  })

  private def result(oid: Long, success: Boolean): JsObject =
    if (success) Json.obj("objectId" -> oid, "success" -> true)
    else Json.obj("objectId" -> oid, "success" -> false, "error" -> Json.obj("code" -> 1019, "description" -> "Object is missing."))

  private def update(t: Table, features: Seq[JsObject]): Seq[JsObject] = t.synchronized(features.map { f =>
    val attributes = (f \ "attributes").as[JsObject]
    val oid = (attributes \ "objectid").as[Long]
    t.rows.get(oid).map { row =>
      t.rows.put(oid, row ++ f + ("attributes" -> ((row \ "attributes").as[JsObject] ++ attributes)))
      result(oid, success = true)
    }.getOrElse(result(oid, success = false))
  })

  private def delete(t: Table, oids: Seq[Long]): Seq[JsObject] = t.synchronized(oids.map { oid =>
    t.attachments.remove(oid)
    result(oid, t.rows.remove(oid).nonEmpty)
  })

  /**
   * In this stub a where clause may only be 1=1 or `field = 'text'` and `field = number`
   * conditions joined by AND; anything else, such as OR, LIKE or comparisons, gets error 400,
   * while ArcGIS accepts general SQL where clauses.
   */
  private val condition = """\s*(\w+)\s*=\s*(?:'((?:[^']|'')*)'|(-?\d+(?:\.\d+)?))\s*(?:(?i)AND\b|$)""".r

  /** The filter of a where clause of `field = 'text'` or `field = number` conditions joined by AND, or `1=1`. */
  private def filter(where: String): Option[JsObject => Boolean] = {
    val found = condition.findAllMatchIn(where).toList
    if (where.trim == "1=1") Some(_ => true)
    else if (found.isEmpty || found.map(_.matched).mkString != where) None
    else Some(row => found.forall { m =>
      (row \ "attributes" \ m.group(1)).toOption.contains(
        Option(m.group(2)).map(s => JsString(s.replace("''", "'"))).getOrElse(JsNumber(BigDecimal(m.group(3)))))
    })
  }

  private def selected(t: Table, req: Req): Either[Resp, Seq[(Long, JsObject)]] =
    filter(req.param("where").getOrElse("")) match {
      case Some(keep) => Right(t.synchronized(t.rows.toSeq.filter(r => keep(r._2))))
      case None => Left(Resp.error(400, "Unable to complete operation.", Seq("Invalid query parameters.")))
    }

  /**
   * The filter of a query's point `geometry` (Esri JSON, in the layers' spatial reference): features whose polygon
   * holds the point (even-odd over all rings) or whose point is it.
   */
  private def atPoint(req: Req): Either[Resp, Option[JsObject => Boolean]] = req.jsonParam("geometry") match {
    case None => Right(None)
    // Unlike ArcGIS, which also takes envelopes, lines and polygons and honours spatialRel, this
    // stub accepts only a point in 102100 or 3857 and matches it by containment in polygon rings
    // or equality with a point, so line features never match.
    case Some(_) if !req.param("geometryType").contains("esriGeometryPoint") || !req.param("inSR").forall(Set("102100", "3857")) =>
      Left(Resp.error(400, "Unable to complete operation.", Seq("Only points in the layer's spatial reference are supported.")))
    case Some(g) =>
      val (x, y) = ((g \ "x").as[Double], (g \ "y").as[Double])
      Right(Some(f => (f \ "geometry" \ "rings").asOpt[Seq[Seq[Seq[Double]]]] match {
        case Some(rings) => rings.flatMap(r => r.zip(r.tail :+ r.head)).count { case (a, b) =>
          (a(1) > y) != (b(1) > y) && x < a(0) + (y - a(1)) * (b(0) - a(0)) / (b(1) - a(1))
        } % 2 == 1
        case None => (f \ "geometry" \ "x").asOpt[Double].contains(x) && (f \ "geometry" \ "y").asOpt[Double].contains(y)
      }))
  }

  /** A query: its where clause (which may be empty with a geometry) and its point geometry. */
  private def query(t: Table, req: Req): Resp = atPoint(req).flatMap { point =>
    (if (point.nonEmpty && req.param("where").forall(_.trim.isEmpty)) Right(t.synchronized(t.rows.toSeq)) else selected(t, req))
      .map(_.filter(r => point.forall(_(r._2))))
  } match {
    case Left(error) => error
    case Right(found) if req.param("returnIdsOnly").contains("true") =>
      Resp.json(Json.obj("objectIdFieldName" -> "objectid", "objectIds" -> found.map(_._1)))
    case Right(found) =>
      val fields = req.param("outFields").filter(_ != "*").map(_.split(',').map(_.trim).toSet)
      // resultRecordCount is applied as a plain cap; resultOffset, orderByFields and the service's
      // maximum record count are ignored, and exceededTransferLimit is never reported, unlike
      // ArcGIS.
      val features = found.map(_._2).take(req.param("resultRecordCount").map(_.toInt).getOrElse(Int.MaxValue)).map { f =>
        val attributes = (f \ "attributes").as[JsObject]
        val shown = Json.obj("attributes" -> fields.fold(attributes)(keep => JsObject(attributes.fields.filter(a => keep(a._1)))))
        if (req.param("returnGeometry").contains("false")) shown
        else shown ++ JsObject((f \ "geometry").toOption.map("geometry" -> _).toSeq)
      }
      Resp.json(Json.obj("objectIdFieldName" -> "objectid", "features" -> features) ++
        JsObject(t.geometryType.map(g => Seq("geometryType" -> JsString(g), "spatialReference" -> WorkflowConstants.CreateServiceItem.spatialReference)).getOrElse(Nil)))
  }

  private def features(req: Req): Seq[JsObject] = req.jsonParam("features").map(_.as[Seq[JsObject]]).getOrElse(Nil)

  /** The parts of a multipart/form-data body: name -> (filename, content type, bytes). */
  private def multipart(req: Req): Map[String, (Option[String], Option[String], Array[Byte])] = {
    val boundary = req.headers.getOrElse("content-type", "").split("boundary=").lift(1).map(_.stripPrefix("\"").stripSuffix("\""))
    boundary.toSeq.flatMap(b => new String(req.body, ISO_8859_1).split(s"--$b").toSeq).flatMap { part =>
      val split = part.indexOf("\r\n\r\n")
      if (split < 0) None else {
        val head = part.substring(0, split)
        def attr(name: String) = s"""(?i)$name="([^"]*)"""".r.findFirstMatchIn(head).map(_.group(1))
        val contentType = """(?i)content-type:\s*([^\r\n]+)""".r.findFirstMatchIn(head).map(_.group(1).trim)
        attr("name").map(_ -> (attr("filename"), contentType, part.substring(split + 4).stripSuffix("\r\n").getBytes(ISO_8859_1)))
      }
    }.toMap
  }

  private def withTable(req: Req)(handler: Table => Resp): Resp = host.withUser(req) { _ =>
    services.get(req.groups.head).flatMap(_.tables.find(_.id.toString == req.groups(1))).map(handler)
      .getOrElse(Resp.error(400, "Invalid URL", Seq("Invalid URL")))
  }

  host.route("*", root) { req =>
    host.withUser(req)(_ => services.get(req.groups.head).map(s => Resp.json(s.info)).getOrElse(Resp.error(400, "Invalid URL")))
  }

  host.route("*", s"$root/jobs/([^/]+)") { req =>
    host.withUser(req)(_ => asyncJobs.get(req.groups(1)).map { statuses =>
      if (statuses.size > 1) asyncJobs.put(req.groups(1), statuses.tail)
      Resp.json(Json.obj("status" -> statuses.head))
    }.getOrElse(Resp.notFound))
  }

  host.route("*", s"$root/(\\d+)/query")(req => withTable(req)(query(_, req)))

  host.route("POST", s"$root/(\\d+)/addFeatures")(req =>
    withTable(req)(t => Resp.json(Json.obj("addResults" -> add(t, features(req)).map(result(_, success = true))))))

  host.route("POST", s"$root/(\\d+)/updateFeatures")(req =>
    withTable(req)(t => Resp.json(Json.obj("updateResults" -> update(t, features(req))))))

  // Unlike ArcGIS deleteFeatures, which also takes objectIds, this stub deletes only by the where
  // parameter, so a request with objectIds and no where gets error 400.
  host.route("POST", s"$root/(\\d+)/deleteFeatures")(req =>
    withTable(req)(t => selected(t, req).fold(identity, found => Resp.json(Json.obj("deleteResults" -> delete(t, found.map(_._1)))))))

  host.route("POST", s"$root/(\\d+)/(\\d+)/addAttachment") { req =>
    withTable(req) { t =>
      val oid = req.groups(2).toLong
      multipart(req).get("attachment") match {
        case Some((name, contentType, data)) if t.synchronized(t.rows.contains(oid)) =>
          val attachment = Attachment(ids.incrementAndGet(), name.getOrElse("attachment"), contentType.getOrElse("application/octet-stream"), data)
          t.synchronized(t.attachments.update(oid, t.attachments.getOrElse(oid, Nil) :+ attachment))
          Resp.json(Json.obj("addAttachmentResult" -> Json.obj("objectId" -> attachment.id, "success" -> true)))
        case Some(_) => Resp.json(Json.obj("addAttachmentResult" -> result(oid, success = false)))
        case None => Resp.error(400, "Unable to add attachment.", Seq("No attachment was sent."))
      }
    }
  }
}
