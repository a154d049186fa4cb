/*
 * Wraps the Esri geometry API to parse and write JSON geometries.
 */
package esri.workflow.utils

import com.esri.core.geometry.MapGeometry
import play.api.libs.json.JsValue

import javax.inject.Singleton

/** Esri JSON geometries. */
@Singleton
class GeomUtils {
  /**
   * The JsValue is turned into text first, because the parser takes a string.
   */
  def readJsonGeometry(json: JsValue): MapGeometry = MapGeometry.fromJson(json.toString)

  def getCentroid(geometry: MapGeometry): MapGeometry = geometry.centroid

  def writeJsonGeometry(geometry: MapGeometry): String = geometry.toJson
}
