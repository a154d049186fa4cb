// Part of the host stand-in (see HostStandIn.scala): the hosting server's administration of its hosted feature services,
// under /server/admin/services/Hosted/<service>.FeatureServer: a service's definition with its layers and tables,
// `edit` (the whole definition, as JSON in `service`) and `addToDefinition` (layers and tables, or views of another
// service's layers). Publishing (the portal's createService) goes through here too. Only a service's owner may change
// it, and a site in read-only mode refuses to publish or change services. Errors answer as the admin API does.
package standin

import play.api.libs.json._

import scala.collection.concurrent.TrieMap

class ServerAdminArea(host: HostStandIn) {
  private val root = "/server/admin/services/Hosted/([^/]+)\\.FeatureServer"
  /** A site in read-only mode: no service may be published or changed. */
  @volatile var readOnly = false

  /** A service: its owner, its definition (without layers and tables) and the admin JSON of each layer and table. */
  private case class Service(owner: String, definition: JsObject, layers: Vector[JsObject] = Vector.empty)
  private val services = TrieMap[String, Service]()

  private def failure(code: Int, message: String) = Resp.json(Json.obj("status" -> "error", "messages" -> Seq(message), "code" -> code))

  /** Publishes the hosted feature service `name` (no layers yet) with `parameters`; false when the site refuses. */
  def publish(owner: String, name: String, parameters: JsObject): Boolean = !readOnly && {
    services.put(name, Service(owner, parameters ++ Json.obj("serviceName" -> name, "type" -> "FeatureServer", "frameworkProperties" -> Json.obj())))
    host.features.createService(name, Nil, properties = parameters)
    true
  }

  /** The definition of service `name` as its admin `get` answers it. */
  def definition(name: String): Option[JsObject] = services.get(name).map { s =>
    val (layers, tables) = s.layers.partition(l => (l \ "geometryType").isDefined)
    s.definition ++ Json.obj("layers" -> layers, "tables" -> tables)
  }

  /** Runs `change` on service `name` for its owner, unless the site is read-only. */
  private def changing(req: Req)(change: (String, Service) => Resp): Resp = host.withUser(req) { user =>
    val name = req.groups.head
    services.get(name) match {
      case None => failure(404, s"Service '$name.FeatureServer' does not exist.")
      case Some(s) if s.owner != user => failure(403, "User is not authorized to perform this operation.")
      case Some(_) if readOnly => failure(403, "The site is in read-only mode.")
      case Some(s) => synchronized(change(name, s))
    }
  }

  host.route("GET", root) { req =>
    host.withUser(req)(_ => definition(req.groups.head).map(Resp.json(_)).getOrElse(failure(404, "Service does not exist.")))
  }

  host.route("POST", s"$root/edit") { req =>
    changing(req) { (name, s) =>
      req.jsonParam("service").collect { case o: JsObject if (o \ "serviceName").asOpt[String].contains(name) => o } match {
        case Some(o) =>
          services.put(name, s.copy(definition = o - "layers" - "tables"))
          Resp.json(Json.obj("status" -> "success"))
        case None => failure(400, "The service definition is missing or names another service.")
      }
    }
  }

  /** A layer or table to add: a view names an existing layer of its source service (and gets that layer's geometry). */
  private def checked(entry: JsObject, taken: Set[String]): Either[String, JsObject] = {
    val name = (entry \ "name").asOpt[String].getOrElse("")
    val view = entry \ "adminLayerInfo" \ "viewLayerDefinition" \ "table"
    val sources = (view.toOption.toSeq ++ (view \ "relatedTables").asOpt[Seq[JsValue]].getOrElse(Nil)).map { t =>
      host.features.tables((t \ "sourceServiceName").asOpt[String].getOrElse("")).find(l => (t \ "sourceLayerId").asOpt[Int].contains(l.id))
    }
    if (name.isEmpty || taken(name)) Left(s"Layer name '$name' is missing or already used.")
    else if (sources.contains(None)) Left(s"View '$name' names a source layer that does not exist.")
    else Right(sources.headOption.flatten.flatMap(_.geometryType).fold(entry)(g => entry + ("geometryType" -> JsString(g))))
  }

  host.route("POST", s"$root/addToDefinition") { req =>
    changing(req) { (name, s) =>
      val asked = req.jsonParam("addToDefinition").getOrElse(Json.obj())
      val entries = Seq("layers", "tables").flatMap(k => (asked \ k).asOpt[Seq[JsObject]].getOrElse(Nil))
      entries.foldLeft[Either[String, Seq[JsObject]]](Right(Nil)) { (done, entry) =>
        done.flatMap(d => checked(entry, (s.layers ++ d).map(l => (l \ "name").as[String]).toSet).map(d :+ _))
      } match {
        case Left(message) => failure(400, message)
        case Right(added) =>
          val ids = host.features.addTables(name, added.map(l => (l \ "name").as[String] -> (l \ "geometryType").asOpt[String]))
          // A table of its own gets the name of its database table; a view reads its source's.
          val stored = added.zip(ids).map { case (l, id) =>
            val own = if ((l \ "adminLayerInfo" \ "viewLayerDefinition").isDefined) Json.obj()
              else Json.obj("adminLayerInfo" -> Json.obj("tableName" -> s"${name}_${(l \ "name").as[String]}".toLowerCase))
            l.deepMerge(own) + ("id" -> JsNumber(id))
          }
          services.put(name, s.copy(layers = s.layers ++ stored))
          Resp.ok("layers" -> stored.map(l => Json.obj("name" -> l("name"), "id" -> l("id"))))
      }
    }
  }
}
