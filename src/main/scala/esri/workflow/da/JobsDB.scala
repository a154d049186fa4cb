package esri.workflow.da

import esri.workflow.WorkflowConstants.FeatureLayerProperties.{Features, Geometry}
import esri.workflow.WorkflowConstants.{Layers, Tables}
import esri.workflow.da.featureLayer.{FeatureLayer, FeatureLayerFactory, RequestContext, Where}
import esri.workflow.exceptions.{JobLocationException, ResourceNotFound}
import esri.workflow.models.JobProgressRecord
import esri.workflow.models.da.diagram.JobDiagram
import esri.workflow.models.rest.JobComment
import esri.workflow.models.da.{DataStoreJob, DataStoreJobAttachmentDescription, JobActionOutput}
import esri.workflow.utils.{LatestJobProgressRecords, WorkflowCustomNaming}
import org.apache.pekko.Done
import org.apache.pekko.stream.scaladsl.Source
import org.apache.pekko.util.ByteString
import play.api.libs.json._

import javax.inject.{Inject, Singleton}
import scala.concurrent.{ExecutionContext, Future}
import scala.util.Failure

/**
 * The job store: jobs, their diagrams, progress, locations, attachments and action outputs, kept in
 * the tables of the workflow item's feature service. A job, diagram or attachment that is not there fails with
 * `ResourceNotFound`.
 */
@Singleton
class JobsDB @Inject()(featureLayerFactory: FeatureLayerFactory)(implicit ec: ExecutionContext) {

  private def layer[T](table: String)(implicit ctx: RequestContext) = featureLayerFactory.getFeatureLayer[T](ctx, table)

  private def one[T](rows: Future[Seq[T]], what: => String): Future[T] =
    rows.map(_.headOption.getOrElse(throw new ResourceNotFound(s"$what not found")))

  private val fieldNames = WorkflowCustomNaming.workflowCustomFormat(OFormat[JsObject](Reads.JsObjectReads, OWrites[JsObject](identity)))

  def getJob(jobId: String)(implicit ctx: RequestContext): Future[DataStoreJob] =
    one(layer[DataStoreJob](Tables.jobs).query(Where("job_id" -> jobId))(DataStoreJob.Row, DataStoreJob.tableFormat), s"Job $jobId")

  /** The diagram version a job runs on. */
  def getJobDiagram(diagramId: String, diagramVersion: Int)(implicit ctx: RequestContext): Future[JobDiagram] =
    one(layer[JobDiagram](Tables.diagrams).query(Where("diagram_id" -> diagramId, "diagram_version" -> diagramVersion))(
      JobDiagram.Row, JobDiagram.tableFormat), s"Diagram $diagramId version $diagramVersion")

  /** The last record of each step of the job, in the order of those records. */
  def getLatestJobProgress(jobId: String)(implicit ctx: RequestContext): Future[LatestJobProgressRecords] =
    layer[JobProgressRecord](Tables.jobProgress).query(Where("job_id" -> jobId))(JobProgressRecord.Row, JobProgressRecord.tableFormat)
      .map(records => LatestJobProgressRecords(records.reverse.distinctBy(_.stepId).reverse))

  /**
   * The job's feature in the first location layer (points, lines, polygons) that has one, with the layer's spatial
   * reference. Fails with `JobLocationException` when the job has no location.
   */
  def getJobLocation(jobId: String)(implicit ctx: RequestContext): Future[JobLocation] =
    Future.traverse(Layers.layerNameMap.keys.toSeq)(name =>
      layer[JsObject](name).queryFeatures(Where("job_id" -> jobId), returnGeometry = true)).map { answers =>
      answers.flatMap(js => (js \ Features).as[Seq[JsObject]].flatMap(f => (f \ Geometry).asOpt[JsObject])
          .map(g => JobLocation((js \ "spatialReference").asOpt[JsObject].fold(g)(sr => Json.obj("spatialReference" -> sr) ++ g))))
        .headOption.getOrElse(throw new JobLocationException(s"Job $jobId has no location"))
    }

  /** Sets the given fields of the job's row (named as `DataStoreJob`'s fields, e.g. `Fields.activeVersions`). */
  def updateJobProperties(jobId: String, properties: JsObject)(implicit ctx: RequestContext): Future[Done] = {
    val jobs = layer[DataStoreJob](Tables.jobs)
    for {
      objectId <- one(jobs.queryObjectIds(Where("job_id" -> jobId)), s"Job $jobId")
      _ <- jobs.updateFeatures(Seq(fieldNames.writes(properties).as[JsObject] + (FeatureLayer.ObjectIdField -> JsNumber(objectId))))
    } yield Done
  }

  /** Adds the attachment's row with `content` attached to it; the row is removed again when the upload fails. */
  def addAttachment(description: DataStoreJobAttachmentDescription,
                    content: Source[ByteString, _],
                    filename: String,
                    contentType: Option[String],
                    fileSize: Long)(implicit ctx: RequestContext): Future[Done] = {
    val attachments = layer[DataStoreJobAttachmentDescription](Tables.jobAttachments)
    attachments.addFeature(description)(DataStoreJobAttachmentDescription.Row, DataStoreJobAttachmentDescription.tableFormat)
      .flatMap { objectId =>
        attachments.addAttachment(objectId, content, filename, contentType, fileSize).recoverWith { case e =>
          attachments.deleteFeatures(Where(FeatureLayer.ObjectIdField -> objectId)).transform(_ => Failure(e))
        }
      }.map(_ => Done)
  }

  def deleteAttachment(jobId: String, attachmentId: String)(implicit ctx: RequestContext): Future[Done] =
    one(layer[DataStoreJobAttachmentDescription](Tables.jobAttachments)
      .deleteFeatures(Where("job_id" -> jobId, "attachment_id" -> attachmentId)), s"Attachment $attachmentId of job $jobId")
      .map(_ => Done)

  def addJobActionOutputs(outputs: Seq[JobActionOutput])(implicit ctx: RequestContext): Future[Done] =
    layer[JobActionOutput](Tables.jobActionOutputs).addFeatures(outputs)(JobActionOutput.Row, JobActionOutput.tableFormat)
      .map(_ => Done)

  /** Stores a comment on its job. */
  def addComment(comment: JobComment)(implicit ctx: RequestContext): Future[Done] =
    layer[JobComment](Tables.jobComments).addFeature(comment)(JobComment.Row, JobComment.tableFormat).map(_ => Done)
}

/**
 * A job's location: its geometry as ArcGIS REST geometry JSON.
 */
case class JobLocation(geometry: JsValue)

object JobLocation {
  implicit val format: Format[JobLocation] = Json.format[JobLocation]
}
