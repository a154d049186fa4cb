/*
 * Holds an optional username, password and token, with a Play JSON format that reads and writes
 * them.
 */
package esri.workflow.models.rest

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class RequestCredentials(username: Option[String],
                              password: Option[String],
                              token: Option[String])

object RequestCredentials {
  /**
   * Being implicit in the companion object, this format is picked up wherever Play JSON needs one
   * for RequestCredentials.
   */
  implicit val format: Format[RequestCredentials] =
      Jsonx.formatCaseClass[RequestCredentials]
}
