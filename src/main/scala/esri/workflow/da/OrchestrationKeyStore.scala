package esri.workflow.da

import org.apache.pekko.Done

/**
  * Store for the orchestration keys.  Currently keeps nothing: updates are ignored and lookups find no key.
  */
class OrchestrationKeyStore {
  import scala.concurrent.Future

  def updateKey(orgId: String, orchestrationKey: Option[String]): Future[Done] = Future.successful(Done)

  /**
   * Always None, even for an orgId just passed to updateKey.
   */
  def getKey(orgId: String): Future[Option[String]] = Future.successful(None)

}
