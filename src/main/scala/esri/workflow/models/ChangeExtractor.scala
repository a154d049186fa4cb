/*
 * Requests a change extraction from a service URL using the caller's token, reads the status URL
 * from the JSON reply, and asks the monitor actor for the outcome. The steps run as one Future
 * chain, so a failed HTTP call or an expired ask fails the returned Future. Extracted data is
 * wrapped with the headers and content type of the first response, not of the status polling.
 */
package esri.workflow.models

import esri.workflow.WorkflowConstants.Security.xEsriAuthHeader
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.exceptions.{ ErrorName, WorkflowDataStoreException }
import esri.workflow.utils.JsonHelpers
import esri.workflow.utils.arcgisClient.ArcGISClient
import esri.workflow.utils.distributed.TimerService
import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.actor.typed.ActorRef
import org.apache.pekko.actor.typed.scaladsl.AskPattern._
import org.apache.pekko.actor.typed.scaladsl.adapter._
import play.api.Logger

import javax.inject.Inject
import scala.concurrent.duration._
import scala.concurrent.{ ExecutionContext, Future }

class ChangeExtractor @Inject()(wsClient: ArcGISClient, timerService: TimerService,
                                actor: ActorRef[ChangeExtractionMonitor.ExtractMessage],
                                logWriter: LogWriter)(implicit val actorSystem: ActorSystem, ec: ExecutionContext) {
  implicit val logger: Logger = Logger(this.getClass)

  import JsonHelpers._

  def extractChanges(extractChangesUrl: String, ctx: RequestContext): Future[ExtractChangesResponse] = {
    for {
      c <- wsClient.url(extractChangesUrl)
      // The client is rebuilt here with the bearer token from the request context and asks for
      // inserts, updates and deletes in one JSON reply.
      client = c.addHttpHeaders(xEsriAuthHeader -> s"Bearer ${ctx.token}")
                 .withQueryStringParameters(
                   "f" -> "json",
                   "returnInserts" -> "true",
                   "returnUpdates" -> "true",
                   "returnDeletes" -> "true"
                 )
      _ = logger.trace(s"Extracting changes from ${client.url}")
      extractResponse <- client.get()
      extractJson = extractResponse.json.getCheckedJson
      // A reply without a string statusUrl cannot reach the ask below.
      statusUrl = (extractJson \ "statusUrl").validate[String].handleJsError
      // The monitor actor polls the status URL until the extraction finishes
      extractedResponse <- actor.ask(ChangeExtractionMonitor.CheckStatus(statusUrl, _, ctx))(3.minutes, actorSystem.toTyped.scheduler)
    } yield extractedResponse match {
      // The ask's placeholder is the reply-to ref; without an answer within three minutes, Pekko
      // fails the Future with a timeout.
      case ChangeExtractionMonitor.ExtractedData(data) =>
        val finalResponse = Some(data)
        logger.trace(s"Got result $finalResponse from extract changes")
        // Headers and content type come from the initial extract call, since the actor reply
        // carries only data.
        ExtractChangesResponse(finalResponse, extractResponse.headers,
          Some(extractResponse.contentType))
      // Throwing inside the yield turns this reply into a failed Future carrying the
      // ExtractChangesFailed error.
      case ChangeExtractionMonitor.Failed() =>
        throw WorkflowDataStoreException.fromName(ErrorName.ExtractChangesFailed)
    }
  }
}
