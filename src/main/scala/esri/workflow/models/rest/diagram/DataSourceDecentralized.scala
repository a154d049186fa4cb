/*
 * Holds a data source's name, URL and type, exposes the name through AbstractDataSource, and
 * converts to and from Play JSON.
 */
package esri.workflow.models.rest.diagram

import play.api.libs.json.{Format, Json}

case class DataSourceDecentralized(private val name: String,
                                   url: String, sourceType: String)
  extends AbstractDataSource {

  override def getName: String = name
}

object DataSourceDecentralized {
  /**
   * The macro maps the constructor fields to the JSON keys name, url and sourceType, including the
   * private name.
   */
  implicit val formats: Format[DataSourceDecentralized] = Json.format[DataSourceDecentralized]
}
