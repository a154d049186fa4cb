/*
 * Polls asynchronous jobs on federated servers, as a base that subclasses complete by supplying
 * logWriter. Both request paths first exchange the caller's portal token for one scoped to the
 * target server, then send it as a Bearer auth header. checkStatus fetches the status URL as JSON
 * and reads its "status" field to choose between the finished result and the in-progress status.
 */
package esri.workflow.models.portal

import esri.workflow.models.LogWriter
import esri.workflow.utils.JsonHelpers._
import esri.workflow.utils.PortalTokenHelper
import esri.workflow.utils.arcgisClient.ArcGISClient
import play.api.Logger
import play.api.libs.json.{JsValue, Reads}
import esri.workflow.WorkflowConstants.Security

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future
import esri.workflow.da.featureLayer.RequestContext

abstract class AsyncStatusClient(ws: ArcGISClient,
																 portalTokenHelper: PortalTokenHelper) {

	protected val logWriter: LogWriter

	implicit protected val logger: Logger = Logger(this.getClass)

	/** `f=json` and `params` to `url` on a federated server (a form POST, or a GET), with a token for that server; the checked reply. */
	protected def serverRequest(url: String, token: String, params: Seq[(String, String)] = Nil, post: Boolean = true): Future[JsValue] =
		portalTokenHelper.getFederatedServerToken(url, token, true)
			.flatMap(federatedToken => ws.json(url, params, post, Seq(Security.xEsriAuthHeader -> s"Bearer $federatedToken")))

	/**
		* checks the status and when complete, returns the parsed result,
		* otherwise the current status response
		*/
	protected def checkStatus[R](statusUrl: String, token: String, ctx: RequestContext)(implicit r: Reads[R]): Future[Either[StatusResponse, R]] = {
		for {
			client <- ws.url(statusUrl)
			federatedToken <- portalTokenHelper.getFederatedServerToken(statusUrl, token, true)
			_ = logger.trace(s"Checking status: ${statusUrl}")
			resp <- client.addHttpHeaders(Security.xEsriAuthHeader -> s"Bearer ${federatedToken}")
				.withQueryStringParameters("f" -> "json")
				.get()
		} yield {
			logger.debug(s"Check status response: ${resp.body}")
			try {
				val result = (resp.json.getCheckedJson \ "status").validate[String]
				// Only the exact, case-sensitive string "Completed" counts as finished; any other
				// value yields Left, so callers keep polling.
				val isComplete = (result.handleJsError == "Completed")
				if (isComplete) {
					Right(resp.json.validate[R].handleJsError)
				} else {
					Left(resp.json.validate[StatusResponse].handleJsError)
				}
			} catch {
				// Parse or validation failures are logged here under the request context, using
				// its unknown-schema form.
				case e: Exception => {
					val msg = s"Failed to get the status from the status url: ${statusUrl}"
					logger.warn(msg, e)
					logWriter.logError(msg, e)(RequestContext.ctxToCtxUnknownSchema(ctx))
					// Rethrowing fails the returned Future, so callers get the original exception
					// rather than a Left.
					throw e
				}
			}
		}
	}
}
