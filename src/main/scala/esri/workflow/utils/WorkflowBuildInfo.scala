package esri.workflow.utils

import play.api.Configuration

import javax.inject.{Inject, Singleton}

/** How the server is deployed: `wmx.isOnline` (default false) tells an online (hosted) deployment. */
@Singleton
class WorkflowBuildInfo @Inject()(config: Configuration) {
  val isOnline: Boolean = config.getOptional[Boolean]("wmx.isOnline").getOrElse(false)
}
