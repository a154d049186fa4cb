package esri.workflow

import org.junit.jupiter.api.{AfterAll, TestInstance}
import play.api.Application
import play.api.inject.guice.GuiceApplicationBuilder
import standin.HostStandIn

import scala.concurrent.duration._
import scala.concurrent.{Await, Future}
import scala.reflect.ClassTag

/**
 * Starts the host stand-in on a free loopback port, then the application as Play builds it from application.conf,
 * pointed at the stand-in. One of each per test class.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
trait WithApp {
  def settings: Map[String, Any] = Map.empty

  lazy val host: HostStandIn = new HostStandIn().start()
  lazy val app: Application =
    new GuiceApplicationBuilder().configure(settings + ("wmx.portalUrl" -> host.portalUrl)).build()

  def inject[T: ClassTag]: T = app.injector.instanceOf[T]

  def await[T](f: Future[T]): T = Await.result(f, 30.seconds)

  @AfterAll
  def stopAll(): Unit = {
    app.stop()
    host.stop()
  }
}
