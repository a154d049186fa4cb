package esri.workflow.models.portal

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

/** The signed-in portal user (portal `community/self`). */
case class User(username: String, privileges: Seq[String] = Nil) {

  /** Portal user names compare without regard to case. */
  def usernameEquals(other: String): Boolean = username.equalsIgnoreCase(other)
}

object User {
  implicit val format: Format[User] = Jsonx.formatCaseClassUseDefaults[User]
}
