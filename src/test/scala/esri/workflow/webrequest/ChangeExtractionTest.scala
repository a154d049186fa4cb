/*
 * Tests change extraction from a feature service in two ways. The first calls ChangeExtractor
 * directly, with and without layerServerGens. The second goes through the webhook path, which
 * stores JSON-path outputs in the job action outputs table, saves the body as a job attachment and
 * sends an attachment notification. A 1k attachment cap lets an oversized body be tried.
 */
package esri.workflow.webrequest

import esri.workflow.WorkflowConstants.Tables
import esri.workflow.actors.AttachmentUpdatedNotificationMessage
import esri.workflow.actors.NotificationActor.SendNotification
import esri.workflow.models.ChangeExtractor
import esri.workflow.models.portal.User
import esri.workflow.models.rest.{KeyValues, RequestAttachment}
import esri.workflow.models.steps.{DefaultStepOutput, StepOutputs}
import esri.workflow.utils.{WebhookExtractionInfo, WebhookUtils}
import org.apache.pekko.Done
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json._
import play.api.libs.ws.WSClient

import java.nio.charset.StandardCharsets.UTF_8

class ChangeExtractionTest extends WebRequestFixture {
  /**
   * With a 1k cap, a 1024-character JSON string body, quotes included, is over the limit.
   */
  override def settings: Map[String, Any] = super.settings + ("wmx.webhookMaxAttachmentSize" -> "1k")

  private lazy val webhooks = inject[WebhookUtils]
  /** A new service `name` whose layer 0 holds parcels a and b: its URL and their object ids. */
  private def parcels(name: String): (String, Seq[Long]) = {
    // Returns the FeatureServer URL and the object ids that area.add gives for a and b.
    area.createService(name, Nil, Seq("parcels" -> "esriGeometryPoint"))
    (s"${host.serverUrl}/rest/services/Hosted/$name/FeatureServer",
      area.add(name, "parcels", Seq("a", "b").map(n => Json.obj("attributes" -> Json.obj("name" -> n))): _*))
  }

  /**
   * Names of the features listed under adds or updates for the first layer.
   */
  private def names(edits: JsValue, kind: String): Seq[String] =
    (edits \ "edits" \ 0 \ "features" \ kind).as[Seq[JsObject]].map(f => (f \ "attributes" \ "name").as[String])

  @Test def extractsTheChangesSinceAServerGeneration(): Unit = {
    val (parcelsUrl, ids) = parcels("extracted")
    def edit(op: String, params: (String, String)*): Unit =
      await(inject[WSClient].url(s"$parcelsUrl/0/$op").post(Map("f" -> "json", "token" -> token) ++ params))
    val extractor = inject[ChangeExtractor]
    // Without layerServerGens, every existing feature comes back as an add.
    val first = await(extractor.extractChanges(s"$parcelsUrl/extractChanges?layers=0", ctx))
    assertEquals((Seq("a", "b"), Some("application/json")), (names(first.body.get, "adds"), first.contentType))
    edit("updateFeatures", "features" -> Json.arr(Json.obj("attributes" -> Json.obj("objectid" -> ids(1), "name" -> "b2"))).toString)
    edit("deleteFeatures", "where" -> "name = 'a'")
    area.add("extracted", "parcels", Json.obj("attributes" -> Json.obj("name" -> "c")))
    // The generations from the first response are passed back as JSON text so that only later
    // changes are returned.
    val since = Json.stringify((first.body.get \ "layerServerGens").get)
    val changes = await(extractor.extractChanges(s"$parcelsUrl/extractChanges?layers=0&layerServerGens=$since", ctx)).body.get
    // c was added, b was renamed b2, and a was deleted and is reported by its object id ids.head.
    assertEquals((Seq("c"), Seq("b2"), Seq(ids.head)),
      (names(changes, "adds"), names(changes, "updates"), (changes \ "edits" \ 0 \ "features" \ "deleteIds").as[Seq[Long]]))
  }

  @Test def aWebhookKeepsTheChangesAsOutputsAndAnAttachment(): Unit = {
    val probe = notifications()
    // The JSON path picks the name of the first added feature, which is a.
    val info = WebhookExtractionInfo(s"${parcels("hooked")._1}/extractChanges?layers=0", Some(RequestAttachment(Some("hooks"), Some("changes"))),
      Some(Seq(KeyValues("first", "$.edits[0].features.adds[0].attributes.name"))))
    assertEquals(Done, await(webhooks.extractChanges("job1", info, User("ann"), ctx)))
    val outputs = area.rows(service, Tables.jobActionOutputs).map(r => r \ "attributes")
      .filter(r => (r \ "job_id").as[String] == "job1").map(r => Json.parse((r \ "outputs").as[String]).as[StepOutputs])
    // job1 gets a single output row holding value a under the name first, marked encoded.
    assertEquals(Seq(StepOutputs(Some(Seq(DefaultStepOutput(Some("a"), Some("first"), Some(true)))))), outputs)
    val added = probe.expect[SendNotification].notification.message.asInstanceOf[AttachmentUpdatedNotificationMessage].adds.get.head
    // Alias and folder come from the RequestAttachment, the creator from the user.
    assertEquals((Some("changes"), Some("hooks"), Some("ann")), (added.alias, added.folder, added.createdBy))
    val row = area.rows(service, Tables.jobAttachments).find(r => (r \ "attributes" \ "attachment_id").as[String] == added.attachmentId).get
    val stored = area.attachments(service, Tables.jobAttachments, (row \ "attributes" \ "objectid").as[Long]).head
    // The stored file is named after the alias with ".txt" and holds the extracted body.
    assertEquals(("changes.txt", Seq("a", "b")), (stored.name, names(Json.parse(new String(stored.data, UTF_8)), "adds")))
  }

  @Test def aFailedExtractionOrAnOversizedBodyKeepsNothing(): Unit = {
    val before = (area.rows(service, Tables.jobActionOutputs).size, area.rows(service, Tables.jobAttachments).size)
    val info = WebhookExtractionInfo(s"${parcels("failed")._1}/extractChanges?layers=9", Some(RequestAttachment(None, None)),
      Some(Seq(KeyValues("first", "$.edits"))))
    // Layer 9 does not exist, so extraction fails, yet the call still completes with Done.
    assertEquals(Done, await(webhooks.extractChanges("job1", info, User("ann"), ctx)))
    // The oversized save still completes with true.
    assertTrue(await(webhooks.saveRequestAttachment("job1", User("ann"), JsString("x" * 1024), None, RequestAttachment(None, None), ctx)))
    // Neither the output rows nor the attachment rows changed in number.
    assertEquals(before, (area.rows(service, Tables.jobActionOutputs).size, area.rows(service, Tables.jobAttachments).size))
  }
}
