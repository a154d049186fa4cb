/*
 * Holds a web request's retry settings, with a play-json Format derived by Jsonx for reading and
 * writing them as JSON.
 */
package esri.workflow.models.rest

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json._

object WebRequestRetrySettings {
  implicit val format: Format[WebRequestRetrySettings] = Jsonx.formatCaseClass[WebRequestRetrySettings]
}

/**
 * expressionVariables defaults to None, so Scala callers may omit it when building settings.
 */
case class WebRequestRetrySettings(
                                    retrySeconds: Long,
                                    maxRetryCount: Int,
                                    endExpression: String,
                                    expressionVariables: Option[Seq[KeyValues]] = None
                                  )
