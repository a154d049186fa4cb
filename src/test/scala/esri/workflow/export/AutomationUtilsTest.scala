/*
 * Checks AutomationUtils for webhooks and schedules on a fresh feature schema that each test
 * creates through `item`. Results are read back in three ways: straight from the job-template
 * automation table through `rows`, from portal tasks through TaskScheduler, or from cache entries.
 * A webhook's details live in its row. A schedule's row carries no details but points at a portal
 * task through associated_id. Export followed by import moves both kinds to another item under the
 * importing user. The last two tests cover the validation of webhook details and the portal's task
 * limit.
 */
package esri.workflow.export

import esri.workflow.WithApp
import esri.workflow.WorkflowConstants.{Tables, schemaBaseName}
import esri.workflow.da.ConfigDB
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.exceptions.{ErrorName, InvalidArgumentException, PortalException, PortalTaskLimitException}
import esri.workflow.models.portal.User
import esri.workflow.models.rest._
import esri.workflow.models.{LogWriter, TaskScheduler}
import esri.workflow.utils.{AutomationUtils, WMXStringUtils}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.Configuration
import play.api.cache.AsyncCacheApi
import play.api.libs.json._

class AutomationUtilsTest extends WithApp {
  private lazy val utils = inject[AutomationUtils]
  private lazy val tasks = inject[TaskScheduler]

  /**
   * Creates a schema service named `name` and returns a context whose token is issued for `user`.
   * The name also serves as the item id, so each test passes its own name to keep its rows apart
   * from other tests.
   */
  private def item(name: String, user: String = "planner"): RequestContext = {
    features.createSchemaService(name)
    RequestContext(host.issueToken(user), name, "org1")
  }

  /**
   * Reads the automation table of the schema `<schemaBaseName>_<itemId>` and unwraps each
   * feature's attributes, so assertions see column names such as automation_id and associated_id.
   */
  private def rows(ctx: RequestContext): Seq[JsObject] =
    features.rows(s"${schemaBaseName}_${ctx.itemId}", Tables.jobTemplateAutomations).map(r => (r \ "attributes").as[JsObject])

  /**
   * AutomationAdd carries its details as text, so the JSON is serialised here. Automations are
   * enabled unless a test passes false.
   */
  private def add(name: String, automationType: AutomationType, details: JsValue, enabled: Boolean = true) =
    AutomationAdd(name, automationType, details.toString, enabled)

  /**
   * Cron text shared by the schedule tests. After import it must come back unchanged from the
   * importing user's portal task.
   */
  private val daily = Json.obj("cronExpression" -> "0 6 * * 1-5")
  /**
   * A webhook with only a username and password and no header secret. The default utils refuse it
   * as unsecure in the security test.
   */
  private val hook = add("Hook", AutomationType.Webhook, Json.obj("username" -> "u", "password" -> "p"))

  @Test def webhooksAreAddedReadUpdatedAndDeleted(): Unit = {
    val ctx = item("hooks")
    // The pattern match throws a MatchError unless exactly one id comes back for the single
    // webhook added.
    val Seq(id) = await(utils.addWebhooks("t1", Seq(hook), ctx))
    val read = await(utils.getAutomationDetails("t1", id, ctx))
    // The stored details gain an extractChanges flag set to false, although the added details had
    // none.
    assertEquals(("Hook", true, Some(false)), (read.automationName, read.enabled, (Json.parse(read.details) \ "extractChanges").asOpt[Boolean]))

    val cache = inject[AsyncCacheApi]
    val key = Webhook.getWebhookCacheKey(ctx.itemId, "t1", id)
    // A value is planted under the webhook's cache key so the test can show that the update evicts
    // it: the later get must return None.
    await(cache.set(key, "cached"))
    assertTrue(await(utils.updateWebhooks("t1", Map(id -> AutomationUpdate(Some("Renamed"), None, None)), ctx)))
    assertEquals(("Renamed", None), (await(utils.getAutomationDetails("t1", id, ctx)).automationName, await(cache.get[String](key))))

    val stored = await(inject[ConfigDB].getJobTemplateAutomationById("t1", id, ctx))
    // Deletion takes the row as stored in ConfigDB, paired with its id. The test expects the pair
    // (true, false) and an empty automation table afterwards.
    assertEquals((true, false), await(utils.deleteSchedulesAndWebhooks("t1", Seq(id -> stored), User("planner"), allowRecover = false, ctx)))
    assertEquals(Nil, rows(ctx))
  }

  @Test def schedulesLiveInPortalTasksAndOnlyValidOnesAreAdded(): Unit = {
    val ctx = item("schedules")
    // Three adds run in one call: a valid, disabled schedule; free text that is no cron
    // expression; and a seven-field expression naming a single year. Results keep the input order,
    // and only the first yields an id.
    val added = await(utils.addSchedules("t1", Seq(add("Weekdays", AutomationType.Scheduled, daily, enabled = false),
      add("Broken", AutomationType.Scheduled, Json.obj("cronExpression" -> "every day")),
      add("Once in 2030", AutomationType.Scheduled, Json.obj("cronExpression" -> "0 0 12 1 1 ? 2030"))), "planner", ctx))
    assertEquals(Seq(None, None), added.tail)
    val Seq(row) = rows(ctx)
    // A schedule's row has no details value. The cron and the enabled flag live in the portal task
    // named by associated_id.
    assertEquals((None, added.head.get), ((row \ "details").toOption, (row \ "automation_id").as[String]))
    val taskId = (row \ "associated_id").as[String]
    // getAutomationDetails gathers the schedule from its task: enabled is false as added, and the
    // details equal the daily JSON.
    val read = await(utils.getAutomationDetails("t1", added.head.get, ctx))
    assertEquals((false, daily), (read.enabled, Json.parse(read.details)))

    // No await wraps this call, so the test expects addSchedules to throw synchronously for a
    // webhook-type add, not to return a failed future.
    assertThrows(classOf[InvalidArgumentException], () => utils.addSchedules("t1", Seq(hook), "planner", ctx))

    val stored = await(inject[ConfigDB].getJobTemplateAutomationById("t1", added.head.get, ctx))
    assertEquals((true, false), await(utils.deleteSchedulesAndWebhooks("t1", Seq(stored.automationId -> stored), User("planner"), false, ctx)))
    // Once the schedule is deleted, reading its task fails with PortalException, so deletion
    // removes the portal task as well as the row.
    assertThrows(classOf[PortalException], () => await(tasks.getAutomationScheduleTask("planner", taskId, ctx)))
  }

  @Test def automationsAreExportedAndImportedUnderTheImportingUser(): Unit = {
    val source = item("source")
    await(utils.addSchedules("t1", Seq(add("Weekdays", AutomationType.Scheduled, daily)), "planner", source))
    await(utils.addWebhooks("t1", Seq(hook), source))
    val exported = await(utils.exportAutomationDetails(Seq("t1"), source))
    // Export order follows the order of the adds: the schedule comes before the webhook, and both
    // are enabled.
    assertEquals(Seq("Weekdays" -> true, "Hook" -> true), exported.map(a => a.automationName -> a.enabled))

    val target = item("target", "importer")
    val (written, failed) = await(utils.importAutomationDetails(exported, User("importer"), target))
    // The imported schedule is credited to the importing user, while the webhook's createdBy stays
    // None. No automation fails.
    assertEquals((Seq(Some("importer"), None), Nil), (written.map(_.createdBy), failed))
    val scheduled = rows(target).find(r => (r \ "automation_type").as[String] == "Scheduled").get
    // The imported schedule becomes an enabled task owned by "importer" with the same cron text.
    assertEquals((true, AutomationSchedule("0 6 * * 1-5")),
      await(tasks.getAutomationScheduleTask("importer", (scheduled \ "associated_id").as[String], target)))
    // a webhook's details are no schedule: nothing is logged of them
    assertEquals(Nil, features.rows(s"${schemaBaseName}_target", Tables.logs))
  }

  @Test def webhookSecurityFollowsTheUnsecureWebhooksSetting(): Unit = {
    // Turns a thrown InvalidArgumentException into its error name and yields None when
    // verification passes. Any other exception also yields None, because collect matches only
    // InvalidArgumentException.
    def refusal(u: AutomationUtils, details: String, t: AutomationType = AutomationType.Webhook): Option[ErrorName] =
      scala.util.Try(u.verifyAutomationDetails(details, t)).failed.toOption.collect { case e: InvalidArgumentException => e.name.get }
    val open = Json.parse(hook.details).as[JsObject]
    val secret = Json.obj("headerSecret" -> Json.obj("key" -> "X-Key", "value" -> "s"))
    // A second instance built by hand with wmx.allowUnsecureWebhooks set to true. All its other
    // collaborators come from the injector, so only that setting differs from `utils`.
    val lenient = new AutomationUtils(inject[ConfigDB], tasks, inject[WMXStringUtils],
      Configuration("wmx.allowUnsecureWebhooks" -> true), inject[AsyncCacheApi], inject[LogWriter])(app.actorSystem.dispatcher)

    assertEquals(Some(ErrorName.WebhooksUnsecureSettingDisabled), refusal(utils, open.toString))
    assertEquals(None, refusal(lenient, open.toString))
    // Adding a header secret is enough for the default setting to accept the webhook.
    assertEquals(None, refusal(utils, (open ++ secret).toString))
    // Declaring HMAC as the header security type without a signature format is refused.
    assertEquals(Some(ErrorName.WebhooksMissingSignatureFormat), refusal(utils, (open ++ secret + ("headerSecurityType" -> JsString("HMAC"))).toString))
    // A signature format without a security type is refused even by the lenient instance, so this
    // rule does not depend on the setting.
    assertEquals(Some(ErrorName.WebhooksMissingHeaderSecurityType), refusal(lenient, (open + ("headerSignatureFormat" -> JsString("Hex"))).toString))
    assertEquals(Some(ErrorName.AutomationDetailsEmpty), refusal(utils, " "))
    // Malformed JSON is refused for a scheduled automation too, not only for webhooks.
    assertEquals(Some(ErrorName.AutomationDetailsInvalidJson), refusal(utils, "{", AutomationType.Scheduled))
  }

  @Test def thePortalTaskLimitFailsTheAdd(): Unit = {
    val ctx = item("limited", "busy")
    // One more add than the portal allows. The whole add fails with PortalTaskLimitException
    // through the awaited future.
    val adds = (1 to host.tasks.taskLimit + 1).map(i => add(s"Schedule $i", AutomationType.Scheduled, daily))
    assertThrows(classOf[PortalTaskLimitException], () => await(utils.addSchedules("t1", adds, "busy", ctx)))
  }
}
