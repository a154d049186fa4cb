package esri.workflow.models.steps

import play.api.libs.json.{Format, Json}

/** One parameter value of a geoprocessing tool an execute-GP step runs. */
case class ProGPParameters(name: String, value: Option[String])

object ProGPParameters {
  implicit val format: Format[ProGPParameters] = Json.format[ProGPParameters]
}
