package esri.workflow.steps

import org.apache.pekko.actor.{Actor, ActorRef, ActorSystem, Props}
import org.junit.jupiter.api.Assertions.fail

import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}
import scala.reflect.ClassTag

/** An actor that queues what it receives, for a test to take in order. */
class Probe(system: ActorSystem) {
  private val queue = new LinkedBlockingQueue[Any]()
  val ref: ActorRef = system.actorOf(Props(new Actor { def receive: Receive = { case m => queue.put(m) } }))

  def expect[T: ClassTag]: T = Option(queue.poll(20, TimeUnit.SECONDS)) match {
    case Some(m: T) => m
    case other => fail(s"Expected a ${implicitly[ClassTag[T]].runtimeClass.getSimpleName}, got $other")
  }

  def isEmpty: Boolean = queue.isEmpty
}
