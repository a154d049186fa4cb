// Part of the host stand-in (see HostStandIn.scala): the portal's sharing REST API, under /portal/sharing/rest:
// tokens, portal self and its servers, users, groups, items and hosted services.
package standin

import play.api.libs.json._

import java.nio.charset.StandardCharsets.UTF_8
import scala.collection.concurrent.TrieMap

/**
 * Keeps the users, groups, items and item relationships of one organization in memory and serves
 * token, self, group, item, sharing and relationship routes from them; the only groups a user is
 * counted in are the ones the user owns.
 */
class PortalArea(host: HostStandIn) {
  private val rest = "/portal/sharing/rest"
  val orgId = "standInOrg0001"

  private case class User(password: String, privileges: Seq[String])
  private case class Group(id: String, title: String, owner: String)
  /** An item: its JSON (without `text`), its text, the groups it is shared with. */
  private case class Item(json: JsObject, text: Option[String] = None, groups: Set[String] = Set.empty) {
    def field(name: String): String = (json \ name).asOpt[String].getOrElse("")
  }

  private val users = TrieMap[String, User]()
  private val groups = TrieMap[String, Group]()
  private val items = TrieMap[String, Item]()
  private val relationships = TrieMap[(String, String, String), Unit]()
  /** The org's subscription state (e.g. "restricted" for an online org that may not create content). */
  @volatile var subscriptionState = "active"

  /** Adds a user of the org with its password and privileges; returns a token for it. */
  def addUser(username: String, password: String, privileges: Seq[String]): String = {
    users.put(username, User(password, privileges))
    host.issueToken(username)
  }

  private val forbidden = Resp.error(403, "You do not have permissions to access this resource or perform this operation.")
  private def missingItem(id: String) = Resp.error(400, s"Item '$id' does not exist or is inaccessible.")
  private def groupsOf(user: String): Iterable[Group] = groups.values.filter(_.owner == user)

  /** Runs `handler` for a `.../users/<user>/...` route when the token belongs to `<user>`, the route's first group. */
  def asOwner(req: Req)(handler: String => Resp): Resp =
    host.withUser(req)(user => if (req.groups.headOption.contains(user)) handler(user) else forbidden)

  private def canRead(user: String, item: Item): Boolean =
    item.field("owner") == user || item.field("access") == "public" || groupsOf(user).exists(g => item.groups(g.id))

  private def addItem(owner: String, req: Req, fields: JsObject): String = {
    val id = HostStandIn.newId()
    items.put(id, Item(Json.obj("id" -> id, "owner" -> owner, "orgId" -> orgId, "title" -> req.param("title"),
      "type" -> req.param("type"), "description" -> req.param("description"), "tags" -> req.list("tags"),
      "typeKeywords" -> req.list("typeKeywords"), "access" -> "private", "protected" -> false) ++ fields,
      req.param("text")))
    id
  }

  // Tokens: by user name and password; for a federated server from a portal token (`serverUrl`); or, from a token
  // alone, a new token of the same user (token exchange for a longer lifetime). `expiration` is in minutes.
  host.route("POST", s"$rest/generateToken") { req =>
    def token(user: String) = Resp.json(Json.obj("token" -> host.issueToken(user), "ssl" -> false,
      "expires" -> (System.currentTimeMillis() + req.param("expiration").fold(60L)(_.toLong) * 60000)))
    (req.param("username"), req.param("serverUrl")) match {
      case (Some(username), _) =>
        if (users.get(username).exists(u => req.param("password").contains(u.password))) token(username)
        else Resp.error(400, "Unable to generate token.", Seq("Invalid username or password."))
      case (None, Some(server)) if !server.startsWith(host.serverUrl) =>
        Resp.error(400, "Unable to generate token.", Seq(s"'$server' is not a federated server."))
      case _ => host.withUser(req)(token)
    }
  }

  host.route("GET", s"$rest/portals/self") { req =>
    host.withUser(req) { _ =>
      Resp.json(Json.obj("id" -> orgId, "name" -> "Stand-in organization", "isPortal" -> true,
        "subscriptionInfo" -> Json.obj("state" -> subscriptionState, "orgCapabilities" -> Json.arr())))
    }
  }

  host.route("GET", s"$rest/portals/self/servers") { req =>
    host.withUser(req) { _ =>
      Resp.json(Json.obj("servers" -> Json.arr(
        Json.obj("url" -> host.serverUrl, "adminUrl" -> host.serverUrl, "serverRole" -> "HOSTING_SERVER"))))
    }
  }

  host.route("GET", s"$rest/community/self") { req =>
    host.withUser(req) { user =>
      // The groups here are only those the user owns, since no membership is kept, whereas ArcGIS
      // lists every group the user belongs to.
      Resp.json(Json.obj("username" -> user, "orgId" -> orgId, "privileges" -> users.get(user).fold(Seq.empty[String])(_.privileges),
        "groups" -> groupsOf(user).map(g => Json.obj("id" -> g.id, "title" -> g.title, "owner" -> g.owner))))
    }
  }

  host.route("POST", s"$rest/community/createGroup") { req =>
    host.withUser(req) { user =>
      val title = req.param("title").getOrElse("")
      synchronized {
        if (title.isEmpty || groups.values.exists(_.title.equalsIgnoreCase(title)))
          Resp.error(400, s"Unable to create group '$title'.", Seq("A group with the same name already exists."))
        else {
          val group = Group(HostStandIn.newId(), title, user)
          groups.put(group.id, group)
          Resp.ok("group" -> Json.obj("id" -> group.id, "title" -> title, "owner" -> user))
        }
      }
    }
  }

  host.route("POST", s"$rest/content/users/([^/]+)/addItem") { req =>
    asOwner(req)(owner => Resp.ok("id" -> addItem(owner, req, Json.obj("url" -> req.param("url"), "privateUrl" -> req.param("url")))))
  }

  /** A hosted feature service (or view) on the hosting server, with its item. */
  host.route("POST", s"$rest/content/users/([^/]+)/createService") { req =>
    asOwner(req) { owner =>
      val name = req.jsonParam("createParameters").flatMap(p => (p \ "name").asOpt[String]).getOrElse("")
      val url = host.serviceUrl(name)
      synchronized {
        if (name.isEmpty || items.values.exists(_.field("url") == url))
          Resp.error(400, s"Service name '$name' already exists or is invalid.")
        else if (!host.admin.publish(owner, name, req.jsonParam("createParameters").get.as[JsObject]))
          Resp.error(500, s"The hosting server could not publish '$name'.")
        else {
          val isView = req.param("isView").contains("true")
          val id = addItem(owner, req, Json.obj("title" -> name, "type" -> "Feature Service", "url" -> url,
            "privateUrl" -> url, "isView" -> isView))
          Resp.ok("serviceItemId" -> id, "serviceurl" -> url, "encodedServiceURL" -> url, "name" -> name,
            "type" -> "Feature Service", "isView" -> isView)
        }
      }
    }
  }

  host.route("POST", s"$rest/content/users/([^/]+)/items/([^/]+)/(update|protect)") { req =>
    asOwner(req) { owner =>
      val id = req.groups(1)
      synchronized(items.get(id).filter(_.field("owner") == owner)) match {
        case Some(item) if req.groups(2) == "protect" =>
          items.put(id, item.copy(json = item.json + ("protected" -> JsTrue)))
          Resp.ok()
        case Some(item) =>
          // Only the item's text changes; the other fields ArcGIS update accepts, such as title
          // and tags, are ignored.
          items.put(id, item.copy(text = req.param("text").orElse(item.text)))
          Resp.ok("id" -> id)
        case None => missingItem(id)
      }
    }
  }

  host.route("POST", s"$rest/content/users/([^/]+)/shareItems") { req =>
    asOwner(req) { owner =>
      val targets = req.list("groups")
      val results = req.list("items").map { id =>
        synchronized(items.get(id).filter(_.field("owner") == owner)) match {
          case Some(item) =>
            val (shared, notShared) = targets.partition(g => groups.get(g).exists(_.owner == owner))
            // The org parameter of ArcGIS shareItems is ignored; only everyone=true changes
            // access, and then to public.
            val access = if (req.param("everyone").contains("true")) "public" else item.field("access")
            items.put(id, item.copy(json = item.json + ("access" -> JsString(access)), groups = item.groups ++ shared))
            Json.obj("itemId" -> id, "success" -> true, "notSharedWith" -> notShared)
          case None => Json.obj("itemId" -> id, "success" -> false, "notSharedWith" -> targets)
        }
      }
      Resp.json(Json.obj("results" -> results))
    }
  }

  host.route("POST", s"$rest/content/users/([^/]+)/addRelationship") { req =>
    asOwner(req) { owner =>
      val (origin, destination) = (req.param("originItemId").getOrElse(""), req.param("destinationItemId").getOrElse(""))
      if (!items.get(origin).exists(_.field("owner") == owner)) missingItem(origin)
      else if (!items.get(destination).exists(canRead(owner, _))) missingItem(destination)
      else {
        relationships.put((origin, destination, req.param("relationshipType").getOrElse("")), ())
        Resp.ok()
      }
    }
  }

  host.route("GET", s"$rest/content/items/([^/]+)/relatedItems") { req =>
    host.withUser(req) { user =>
      // ArcGIS relatedItems also takes a direction; this stub only follows relationships forward,
      // from origin to destination.
      val related = relationships.keys.toSeq.collect {
        case (origin, destination, kind) if origin == req.groups.head && req.param("relationshipType").forall(_ == kind) => destination
      }.flatMap(items.get).filter(canRead(user, _))
      Resp.json(Json.obj("total" -> related.size, "relatedItems" -> related.map(_.json)))
    }
  }

  host.route("GET", s"$rest/content/items/([^/]+)(/data)?") { req =>
    host.withUser(req) { user =>
      val id = req.groups.head
      items.get(id).filter(canRead(user, _)) match {
        case Some(item) if req.groups(1) != null => Resp(200, item.text.getOrElse("").getBytes(UTF_8), "text/plain")
        case Some(item) => Resp.json(item.json)
        case None => missingItem(id)
      }
    }
  }
}
