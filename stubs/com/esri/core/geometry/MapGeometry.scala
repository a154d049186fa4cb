// Stand-in for the maker's geometry library (com.esri.core.geometry): a geometry with its spatial reference, read from and written to Esri JSON, with its centroid.
package com.esri.core.geometry

import play.api.libs.json._

/** A spatial reference by well-known id. */
final case class SpatialReference(wkid: Int) {
  def getID: Int = wkid
}

/** An Esri JSON geometry; vertices are (x, y), any z or m is dropped. */
sealed trait Geometry
final case class Point(x: Double, y: Double) extends Geometry
final case class MultiPoint(points: Seq[Point]) extends Geometry
final case class Polyline(paths: Seq[Seq[Point]]) extends Geometry
final case class Polygon(rings: Seq[Seq[Point]]) extends Geometry

/** A geometry and its spatial reference. */
final case class MapGeometry(geometry: Geometry, spatialReference: SpatialReference) {
  def getSpatialReference: SpatialReference = spatialReference

  /** Centroid: the point itself, the mean of a multipoint, the length-weighted centre of a polyline's segments,
    * the area-weighted centre of a polygon's rings (holes wind the other way and subtract); degenerate shapes
    * fall back to the mean of their vertices. */
  def centroid: MapGeometry = {
    def mean(ps: Seq[Point]) = {
      require(ps.nonEmpty, "Empty geometry has no centroid")
      Point(ps.map(_.x).sum / ps.size, ps.map(_.y).sum / ps.size)
    }
    def weighted(parts: Seq[(Double, Double, Double)], vertices: Seq[Point]) = {
      val total = parts.map(_._1).sum
      if (total == 0) mean(vertices) else Point(parts.map(p => p._1 * p._2).sum / total, parts.map(p => p._1 * p._3).sum / total)
    }
    val point = geometry match {
      case p: Point => p
      case MultiPoint(points) => mean(points)
      case Polyline(paths) =>
        // (length, centre x, centre y) of each segment
        weighted(paths.flatMap(_.sliding(2).collect { case Seq(a, b) =>
          (math.hypot(b.x - a.x, b.y - a.y), (a.x + b.x) / 2, (a.y + b.y) / 2)
        }), paths.flatten)
      case Polygon(rings) =>
        // (signed area, centre x, centre y) of each triangle fanned from the origin; the closing edge is added
        // (a zero-length edge when the ring is already closed)
        weighted(rings.flatMap(r => (r ++ r.take(1)).sliding(2).collect { case Seq(a, b) =>
          val cross = a.x * b.y - b.x * a.y
          (cross / 2, (a.x + b.x) / 3, (a.y + b.y) / 3)
        }), rings.flatten)
    }
    MapGeometry(point, spatialReference)
  }

  def toJson: String = {
    def coords(ps: Seq[Point]) = JsArray(ps.map(p => Json.arr(p.x, p.y)))
    val shape = geometry match {
      case Point(x, y) => Json.obj("x" -> x, "y" -> y)
      case MultiPoint(points) => Json.obj("points" -> coords(points))
      case Polyline(paths) => Json.obj("paths" -> JsArray(paths.map(coords)))
      case Polygon(rings) => Json.obj("rings" -> JsArray(rings.map(coords)))
    }
    (shape + ("spatialReference" -> Json.obj("wkid" -> spatialReference.wkid))).toString
  }
}

object MapGeometry {

  /** Reads Esri JSON (`x`/`y`, `points`, `paths` or `rings`, with `spatialReference.wkid` or `latestWkid`). */
  def fromJson(json: String): MapGeometry = {
    val js = Json.parse(json)
    def point(v: JsValue) = v.as[Seq[Double]] match {
      case Seq(x, y, _*) => Point(x, y)
      case other => throw new IllegalArgumentException(s"Invalid vertex: $other")
    }
    def parts(key: String) = (js \ key).asOpt[Seq[Seq[JsValue]]].map(_.map(_.map(point)))
    val geometry = (js \ "x").asOpt[Double].map(x => Point(x, (js \ "y").as[Double]))
      .orElse((js \ "points").asOpt[Seq[JsValue]].map(ps => MultiPoint(ps.map(point))))
      .orElse(parts("paths").map(Polyline))
      .orElse(parts("rings").map(Polygon))
      .getOrElse(throw new IllegalArgumentException(s"Unsupported geometry JSON: $json"))
    val sr = js \ "spatialReference"
    val wkid = (sr \ "wkid").asOpt[Int].orElse((sr \ "latestWkid").asOpt[Int])
      .getOrElse(throw new IllegalArgumentException(s"Geometry without a spatialReference wkid: $json"))
    MapGeometry(geometry, SpatialReference(wkid))
  }
}
