package esri.workflow.models.steps.converters

import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.exceptions.WorkflowException
import esri.workflow.models.LogWriter
import esri.workflow.models.rest.diagram.{AbstractCentralizedDataReference, FeatureServiceDataReference, Step}
import play.api.Logger
import play.api.libs.json.{JsObject, JsValue, Json}

import java.util.concurrent.ConcurrentHashMap
import scala.concurrent.{ExecutionContext, Future}
import scala.util.control.NonFatal

/**
 * Rewrites one step's arguments so that they name centralized data references instead of decentralized
 * sources. `dataReferenceFutures` holds, under [[StepConverter.buildPortalItemKey]] keys, the references
 * (or the names of the sources that failed) shared by all steps of the diagram; `spatialCdrs` are the
 * feature-service references made from the diagram's data sources that are unvalidated or branch versioned.
 */
trait StepConverter {
  def convertToCentralizedDataReference(step: Step,
                                        dataReferenceFutures: ConcurrentHashMap[String, Future[Either[String, AbstractCentralizedDataReference]]],
                                        spatialCdrs: Seq[FeatureServiceDataReference])
                                       (implicit ctx: RequestContext): Future[ConversionResult]
}

object StepConverter {
  /** Key of a portal item's data reference: the item id and the data source name. */
  def buildPortalItemKey(itemId: String, name: String): String = s"${itemId}_$name"

  /** The ids of the references made from the data sources of portal item `itemId`; fails when there is none. */
  def referenceIds(itemId: String, spatialCdrs: Seq[FeatureServiceDataReference]): Seq[String] =
    spatialCdrs.filter(_.portalItem.itemId == itemId).map(_.id) match {
      case Nil => throw new WorkflowException(s"No branch-versioned data source of item $itemId")
      case ids => ids
    }

  /** For steps whose arguments name no data source: the step stays as it is. */
  object Unchanged extends StepConverter {
    override def convertToCentralizedDataReference(step: Step,
                                                   dataReferenceFutures: ConcurrentHashMap[String, Future[Either[String, AbstractCentralizedDataReference]]],
                                                   spatialCdrs: Seq[FeatureServiceDataReference])
                                                  (implicit ctx: RequestContext): Future[ConversionResult] =
      Future.successful(ConversionResult(success = true, stepModified = false, step))
  }
}

/**
 * A converter of a step's JSON arguments (`{}` when it has none). A step whose arguments cannot be read or name a
 * source that has no reference is logged and listed as failed, unchanged; arguments that come back equal leave the
 * step unmodified.
 */
abstract class ArgsStepConverter(logWriter: LogWriter)(implicit ec: ExecutionContext) extends StepConverter {
  private val logger = Logger(getClass)

  protected def convertArgs(args: JsObject,
                            dataReferenceFutures: ConcurrentHashMap[String, Future[Either[String, AbstractCentralizedDataReference]]],
                            spatialCdrs: Seq[FeatureServiceDataReference])(implicit ctx: RequestContext): Future[JsValue]

  final override def convertToCentralizedDataReference(step: Step,
                                                       dataReferenceFutures: ConcurrentHashMap[String, Future[Either[String, AbstractCentralizedDataReference]]],
                                                       spatialCdrs: Seq[FeatureServiceDataReference])
                                                      (implicit ctx: RequestContext): Future[ConversionResult] = {
    Future.delegate {
      val args = step.action.args.getOrElse(Json.obj()).as[JsObject]
      convertArgs(args, dataReferenceFutures, spatialCdrs).map { converted =>
        if (converted == args) ConversionResult(success = true, stepModified = false, step)
        else ConversionResult(success = true, stepModified = true, step.copy(action = step.action.copy(args = Some(converted))))
      }
    }.recover { case NonFatal(e) =>
      val msg = s"Unable to convert step ${step.id} to centralized data references"
      logger.warn(msg, e)
      logWriter.logWarn(msg, e)(ctx)
      ConversionResult(success = false, stepModified = false, step)
    }
  }
}
