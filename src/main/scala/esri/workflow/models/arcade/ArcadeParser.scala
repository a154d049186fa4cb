package esri.workflow.models.arcade

import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.models.da.DataStoreJob
import esri.workflow.models.da.diagram.Diagram
import esri.workflow.models.portal.User
import esri.workflow.utils.LatestJobProgressRecords

import javax.inject.Singleton

/**
 * Evaluates Arcade expressions with the profile of a job: the user, the job and its progress, the
 * step and the diagram; `allowEncryptDecryptFunctions` or `supportExtendedEncryptedSettingsToken` also opens the
 * item's encrypted settings.
 */
@Singleton
class ArcadeParser {

  /** The text of `toParse` with its Arcade evaluated, or None when it yields no value. */
  def parseStrict(ctx: RequestContext, user: User, job: Option[DataStoreJob], jobProgress: LatestJobProgressRecords,
                  stepId: Option[String] = None, diagram: Option[Diagram])
                 (toParse: String, parseMode: ArcadeParseMode, allowEncryptDecryptFunctions: Boolean = false,
                  supportExtendedEncryptedSettingsToken: Boolean = false): Option[String] = ???

  /** As [[parseStrict]], for an expression that yields a list; None when it yields none. */
  def parseStrictToList(ctx: RequestContext, user: User, job: Option[DataStoreJob], jobProgress: LatestJobProgressRecords,
                        stepId: Option[String] = None, diagram: Option[Diagram])
                       (toParse: String, parseMode: ArcadeParseMode): Option[Seq[String]] = ???

  /**
   * The value of `expression` (e.g. a boxed Boolean) with `addContexts` as further profile variables;
   * `compactResult` shortens a structured result.
   */
  def evaluate(ctx: RequestContext, user: User, job: Option[DataStoreJob], jobProgress: LatestJobProgressRecords,
               stepId: Option[String], diagram: Option[Diagram], addContexts: Map[String, Any], expression: String,
               parseMode: ArcadeParseMode, compactResult: Boolean): Any = ???
}
