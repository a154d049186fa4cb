/*
 * Maps a step's action type to the converter that rewrites the step's arguments. The map is built
 * once per instance, and its converters share the injected clients and log writer.
 */
package esri.workflow.models.steps.converters

import esri.workflow.WorkflowConstants.StepTypes
import esri.workflow.da.featureLayer.FeatureLayerFactory
import esri.workflow.models.LogWriter
import esri.workflow.models.portal.PortalContentClient
import esri.workflow.models.steps.dataQualityRules.DataQualityRulesArgs
import esri.workflow.models.steps.{ClaimVersionArgs, CreateReplicaArgs, CreateVersionArgs, ReconcileAndPostArgs}
import esri.workflow.utils.WMXStringUtils

import javax.inject.{Inject, Singleton}
import scala.concurrent.ExecutionContext

/** Chooses the converter for a step by its action type; steps whose arguments name no data source stay as they are. */
@Singleton
class StepConverterFactory @Inject()(portalContentClient: PortalContentClient, featureLayerFactory: FeatureLayerFactory,
                                     stringUtils: WMXStringUtils, logWriter: LogWriter)(implicit ec: ExecutionContext) {

  /**
   * Five keys share the generic DataSourceStepConverter, each typed by its own argument class. Two
   * keys are string literals rather than StepTypes constants, so lookups must use exactly
   * "CreateVersion" or "DataQualityRules".
   */
  private val converters: Map[String, StepConverter] = Map(
    StepTypes.AdvancedAssignment -> new AdvancedAssignmentStepConverter(portalContentClient, featureLayerFactory, stringUtils, logWriter),
    StepTypes.ClaimVersion -> new DataSourceStepConverter[ClaimVersionArgs](logWriter),
    "CreateVersion" -> new DataSourceStepConverter[CreateVersionArgs](logWriter),
    "DataQualityRules" -> new DataSourceStepConverter[DataQualityRulesArgs](logWriter),
    StepTypes.CreateReplica -> new DataSourceStepConverter[CreateReplicaArgs](logWriter),
    StepTypes.ReconcileAndPost -> new DataSourceStepConverter[ReconcileAndPostArgs](logWriter),
    StepTypes.SetVersion -> new SetVersionStepConverter(logWriter))

  /**
   * An unknown action type, including one that differs only in case, gets StepConverter.Unchanged
   * instead of failing.
   */
  def buildConverter(actionType: String): StepConverter = converters.getOrElse(actionType, StepConverter.Unchanged)
}
