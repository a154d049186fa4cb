// The README example: starts the host stand-in, then the application against it, runs one step of a job (a web
// request to a service of the stand-in) through its step actor and prints the step's answers.
package example

import esri.workflow.WorkflowConstants.{Tables, schemaBaseName}
import esri.workflow.models.portal.{OrgInfo, User}
import esri.workflow.models.steps.{StepExecuteMessage, StepExecutionInfo, StepRunningMessage}
import org.apache.pekko.actor.{Actor, ActorRef, Props}
import play.api.inject.BindingKey
import play.api.inject.guice.GuiceApplicationBuilder
import play.api.libs.json.Json
import standin.{HostStandIn, Resp}

import scala.concurrent.duration._
import scala.concurrent.{Await, Promise}

object Example {
  def main(args: Array[String]): Unit = {
    val host = new HostStandIn().start()
    val services = host.features
    val service = s"${schemaBaseName}_exampleItem"
    services.createSchemaService("exampleItem")
    services.add(service, Tables.diagrams, Json.obj("attributes" -> Json.obj("diagram_id" -> "d1", "diagram_name" -> "Example",
      "diagram_version" -> 1, "diagram_details" -> Json.obj("initialStepId" -> "step1", "initialStepName" -> "Ask",
        "steps" -> Json.arr(), "dataSources" -> Json.arr(), "annotations" -> Json.arr(), "displayGrid" -> false).toString)))
    services.add(service, Tables.jobs, Json.obj("attributes" ->
      Json.obj("job_id" -> "job1", "job_name" -> "Example job", "diagram" -> "d1", "diagram_version" -> 1)))
    host.route("GET", "/weather")(_ => Resp.json(Json.obj("temperature" -> 21)))

    val app = new GuiceApplicationBuilder()
      .configure("wmx.portalUrl" -> host.portalUrl, "wmx.webRequestAllowLocal" -> true).build()
    try {
      val finished = Promise[Any]()
      val manager = app.actorSystem.actorOf(Props(new Actor {
        def receive: Receive = {
          case running: StepRunningMessage => println(s"Running with a long-lived token: ${running.stepExecutionInfo.orgInfo.previousToken.nonEmpty}")
          case answer => finished.success(answer)
        }
      }))
      val step = app.injector.instanceOf(BindingKey(classOf[ActorRef]).qualifiedWith("WebRequest"))
      val sei = StepExecutionInfo("job1", "step1", OrgInfo(host.issueToken("alice"), User("alice"), "org1"),
        usesCentralizedDataReferences = false, "exampleItem", "org1")
      step.tell(StepExecuteMessage(sei, Some(Json.obj("requestType" -> "GET", "baseUrl" -> s"${host.baseUrl}/weather",
        "isAsync" -> false))), manager)
      println(s"Result: ${Await.result(finished.future, 30.seconds)}")
    } finally {
      app.stop()
      host.stop()
    }
  }
}
