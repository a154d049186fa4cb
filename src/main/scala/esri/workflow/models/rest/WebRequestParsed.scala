package esri.workflow.models.rest

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

/**
 * REST API web request parsed
 * @param headers list of headers to apply to request
 * @param body optional request body
 */
case class WebRequestParsed(headers: Seq[KeyValues],
                            body: Option[String]
                           )

object WebRequestParsed {
  /**
   * Needs an implicit KeyValues Format in scope; the encoder import supplies the field-name
   * encoder this macro requires.
   */
  implicit val format: Format[WebRequestParsed] = Jsonx.formatCaseClass[WebRequestParsed]
}
