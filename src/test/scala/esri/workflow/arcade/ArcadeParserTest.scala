/*
 * Checks how ArcadeParser resolves the {{ }} expressions in text against a running application,
 * using one fixed job, progress record and user so that every expected string can be written out
 * in full. parseStrict returns the resolved string and parseStrictToList returns a list; both give
 * None when any expression in the text can't be resolved. evaluate returns the raw value of an end
 * expression. One test also sends an unresolvable path parameter through WebRequestManager and
 * expects the request to fail with an ArcadeException.
 */
package esri.workflow.arcade

import com.esri.arcgis.arcade.ArcadeException
import esri.workflow.WithApp
import esri.workflow.WorkflowConstants.{Tables, schemaBaseName}
import esri.workflow.da.featureLayer.{FeatureLayerFactory, RequestContext}
import esri.workflow.models.JobProgressRecord
import esri.workflow.models.WebRequestManager
import esri.workflow.models.arcade.{ArcadeParseMode, ArcadeParser}
import esri.workflow.models.da.{DataStoreJob, DataStoreSettingValue}
import esri.workflow.models.portal.{OrgInfo, User}
import esri.workflow.models.rest.{KeyValues, RequestType, WebRequest}
import esri.workflow.utils.LatestJobProgressRecords
import esri.workflow.utils.security.EncryptionUtil
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ArcadeParserTest extends WithApp {
  /**
   * Lazy because inject reads the app, which is itself lazy and is built on first use.
   */
  private lazy val parser = inject[ArcadeParser]
  /**
   * The token is issued by the test host, so the context can only be built once that host has
   * started.
   */
  private lazy val ctx = RequestContext(host.issueToken("ann"), "item1", "org1")
  private val user = User("ann", Seq("portal:user:createItem"))
  private val job = DataStoreJob("job1", "Pipe repair", Some("tmpl1"), None, None, "diag1", 2, Nil)
  private val progress = LatestJobProgressRecords(Seq(JobProgressRecord("job1", "step1")))
  private val std = ArcadeParseMode.Standard

  /**
   * Every call passes Standard mode and no diagram; stepId defaults to None, which leaves $stepId
   * unresolved unless a test supplies one.
   */
  private def parse(text: String, stepId: Option[String] = None, decrypt: Boolean = false): Option[String] =
    parser.parseStrict(ctx, user, Some(job), progress, stepId, None)(text, std, decrypt)

  /**
   * Passes no step id and no decrypt flag.
   */
  private def list(text: String) = parser.parseStrictToList(ctx, user, Some(job), progress, None, None)(text, std)

  @Test def textWithoutExpressionIsUnchanged(): Unit =
    // Covers text with no opening braces, JSON that has "}}" inside a string, and the empty
    // string; each comes back unchanged in Some, and t is the failure message.
    Seq("https://example.com/a?b=c", """{"a":{"b":[1,"}}"]}}""", "").foreach(t => assertEquals(Some(t), parse(t), t))

  @Test def jobFieldsGiveTheJobsValues(): Unit = {
    // Traced: jobName gives "Pipe repair", the bracket form $job['diagram'] gives "diag1",
    // diagramVersion gives 2, and $jobProgress[0].stepId gives "step1" from the progress record.
    assertEquals(Some("Job Pipe repair on diag1 v2, steps step1"),
      parse("Job {{ $job.jobName }} on {{$job['diagram']}} v{{$job.diagramVersion}}, steps {{$jobProgress[0].stepId}}"))
    // A field with no value makes the whole result None instead of substituting an empty string.
    assertEquals(None, parse("{{$job.assignedTo}}"), "a job field without value")
  }

  @Test def userAndStepIdGiveTheirs(): Unit = {
    // The concatenation gives "ann@step7". A quoted literal holding "}}" is kept whole, so braces
    // inside a string don't close the expression.
    assertEquals(Some("ann@step7 \"}}\""), parse("""{{$user.username + "@" + $stepId}} {{ '"}}"' }}""", Some("step7")))
    // A list value comes back whole even when spaces surround the braces; a scalar value gives
    // None.
    assertEquals(Some(Seq("portal:user:createItem")), list(" {{$user.privileges}} "))
    assertEquals(None, list("{{$user.username}}"), "not a list")
  }

  @Test def unknownVariableGivesNoValueAndFailsTheWebRequest(): Unit = {
    // Shows a misspelled root, an unknown field, unclosed braces, a function call, and $stepId
    // with no step id each giving None.
    Seq("{{$jobb.jobName}}", "a {{$job.nope}}", "{{$job.jobName", "{{Upper($job.jobName)}}", "{{$stepId}}")
      .foreach(t => assertEquals(None, parse(t), t))
    val req = WebRequest(RequestType.GET, "https://example.com/:id", pathParams = Some(Seq(KeyValues("id", "{{$nope}}"))))
    // The unresolvable {{$nope}} in the :id path parameter makes the returned future fail with an
    // ArcadeException.
    assertThrows(classOf[ArcadeException],
      () => await(inject[WebRequestManager].doWebRequest(req, OrgInfo(ctx.token, user, "org1"), ctx)))
  }

  @Test def encryptedSettingsResolveOnlyWhereAllowed(): Unit = {
    // One plain value and one encrypted with EncryptionUtil, written to the settings table of the
    // schema service named for item1, the item in ctx.
    val settings = Seq(DataStoreSettingValue("region", Some("north"), encrypted = false),
      DataStoreSettingValue("apiKey", Some(inject[EncryptionUtil].encrypt("s3cret")), encrypted = true))
    features.createService(s"${schemaBaseName}_item1", Seq(Tables.settings))
    await(inject[FeatureLayerFactory].getFeatureLayer[DataStoreSettingValue](ctx, Tables.settings)
      .addFeatures(settings)(DataStoreSettingValue.Row, DataStoreSettingValue.tableFormat))
    val text = "key={{$settings.apiKey}}&region={{$settings['region']}}"
    // Only decrypt = true or supportExtendedEncryptedSettingsToken = true yields the plaintext; by
    // default the encrypted value is masked as five asterisks, and an unknown setting gives None.
    assertEquals(Some("key=s3cret&region=north"), parse(text, decrypt = true))
    assertEquals(Some("key=s3cret&region=north"),
      parser.parseStrict(ctx, user, Some(job), progress, diagram = None)(text, std, supportExtendedEncryptedSettingsToken = true))
    assertEquals(Some("key=*****&region=north"), parse(text))
    assertEquals(None, parse("{{$settings.other}}"))
  }

  @Test def endExpressionEvaluatesToABoolean(): Unit = {
    // Supplies extra $ variables alongside the job, user and step.
    val vars = Map[String, Any]("$statusCode" -> 200, "$state" -> "done", "$count" -> 3.0)
    def end(expression: String): Any =
      parser.evaluate(ctx, user, Some(job), progress, Some("step1"), None, vars, expression, std, compactResult = false)
    // True because $state == 'done' already holds, so the unknown $nope on the right of || doesn't
    // make it fail.
    assertEquals(true, end("$statusCode == 200 && ($state == 'done' || $nope)"))
    // Every operand is false: 200 != 200, !(3 >= 3), and "job1" + "step1" = "job1step1", which is
    // not less than 'job1step1'.
    assertEquals(false, end("$statusCode != 200 || !($count >= 3) || $job.jobId + $stepId < 'job1step1'"))
    // A single = and && applied to a string are both refused with an ArcadeException instead of
    // being evaluated.
    assertThrows(classOf[ArcadeException], () => end("$statusCode = 200"))
    assertThrows(classOf[ArcadeException], () => end("$state && true"))
  }
}
