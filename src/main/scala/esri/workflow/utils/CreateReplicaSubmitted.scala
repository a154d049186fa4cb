/*
 * Wraps one status URL string with an implicit play-json Format, derived by Jsonx, for reading and
 * writing it as JSON.
 */
package esri.workflow.utils

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class CreateReplicaSubmitted(statusUrl: String)

object CreateReplicaSubmitted {
  implicit val fmt: Format[CreateReplicaSubmitted] = Jsonx.formatCaseClass[CreateReplicaSubmitted]
}
