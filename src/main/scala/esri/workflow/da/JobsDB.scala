package esri.workflow.da

import esri.workflow.da.featureLayer.{FeatureLayerFactory, RequestContext}
import esri.workflow.models.da.diagram.JobDiagram
import esri.workflow.models.da.{DataStoreJob, DataStoreJobAttachmentDescription, JobActionOutput}
import esri.workflow.utils.LatestJobProgressRecords
import org.apache.pekko.Done
import org.apache.pekko.stream.scaladsl.Source
import org.apache.pekko.util.ByteString
import play.api.libs.json.{Format, JsObject, JsValue, Json}

import javax.inject.{Inject, Singleton}
import scala.concurrent.{ExecutionContext, Future}

/**
 * The job store: jobs, their diagrams, progress, locations, attachments and action outputs, kept in
 * the tables of the workflow item's feature service.
 */
@Singleton
class JobsDB @Inject()(featureLayerFactory: FeatureLayerFactory)(implicit ec: ExecutionContext) {

  def getJob(jobId: String)(implicit ctx: RequestContext): Future[DataStoreJob] = ???

  /** The diagram version a job runs on. */
  def getJobDiagram(diagramId: String, diagramVersion: Int)(implicit ctx: RequestContext): Future[JobDiagram] = ???

  def getLatestJobProgress(jobId: String)(implicit ctx: RequestContext): Future[LatestJobProgressRecords] = ???

  /** Fails with `JobLocationException` when the job has no location. */
  def getJobLocation(jobId: String)(implicit ctx: RequestContext): Future[JobLocation] = ???

  /** Sets the given fields of the job's row. */
  def updateJobProperties(jobId: String, properties: JsObject)(implicit ctx: RequestContext): Future[Done] = ???

  def addAttachment(description: DataStoreJobAttachmentDescription,
                    content: Source[ByteString, _],
                    filename: String,
                    contentType: Option[String],
                    fileSize: Long)(implicit ctx: RequestContext): Future[Done] = ???

  def deleteAttachment(jobId: String, attachmentId: String)(implicit ctx: RequestContext): Future[Done] = ???

  def addJobActionOutputs(outputs: Seq[JobActionOutput])(implicit ctx: RequestContext): Future[Done] = ???
}

/**
 * A job's location: its geometry as ArcGIS REST geometry JSON.
 */
case class JobLocation(geometry: JsValue)

object JobLocation {
  implicit val format: Format[JobLocation] = Json.format[JobLocation]
}
