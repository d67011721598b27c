/*
 * Wires a service from the library's component traits to a local broker on a given port. It also
 * defines the Greeting payload with its codecs and its default routing key. The tests and the
 * example program build services from these pieces.
 */
package draletra.events

import java.util.concurrent.{CountDownLatch, TimeUnit}

import akka.actor.ActorSystem
import com.rabbitmq.client.Address
import com.spingo.op_rabbit.ConnectionParams
import io.circe.{Decoder, Encoder}

import scala.concurrent.duration._
import scala.concurrent.{Await, Future}

/**
 * Wires the library as a service does, on RabbitMQ at localhost with the guest account.
 */
class ExampleService(system: ActorSystem, val componentName: ComponentName, router: EventRouter, port: Int = 5672)
    extends AsyncRabbitControl.Components
    with ConnectionParamsComponents
    with EventBus.Components
    with InitEventQueue.Components
    with ComponentName.Components
    with ConsumerQueue.Components {

  val eventActorSystem: EventActorSystem = EventActorSystem(system)

  /**
   * Completes at once with one localhost address on the chosen port.
   */
  def connectionParams: Future[ConnectionParams] =
    Future.successful(ConnectionParams(hosts = List(new Address("localhost", port))))

  lazy val boundRoutingKeys: Set[RoutingKey] = router.boundRoutingKeys.toSet

  def eventConsumer: EventConsumer =
    EventConsumer.defaultEventConsumer(initEventQueue, router, asyncRabbitControl, this, eventActorSystem)(eventLogger)
}

final case class Greeting(text: String, note: Option[String]) extends EventPayload

object Greeting {
  /**
   * A None note encodes as a null field, which the JSON marshaller drops, hence the publish test's
   * body {"text":"hi"}.
   */
  implicit val encoder: Encoder[Greeting] = Encoder.forProduct2("text", "note")(g => (g.text, g.note))
  implicit val decoder: Decoder[Greeting] = Decoder.forProduct2("text", "note")(Greeting.apply)
  implicit val routingKey: RoutingKeyProvider[Greeting] = RoutingKeyProvider("example.greeting")
}

/**
 * Publishes one Greeting for each command-line argument and prints each as its handler receives it.
 */
object Example {
  def main(args: Array[String]): Unit = {
    // One count per argument, so the wait below ends once every greeting is handled, or after 30
    // seconds.
    val received = new CountDownLatch(args.length)
    // The handler is bound to Greeting's own routing key, which the publishes below use
    // implicitly.
    val router = EventRouter(Map(RoutingKey(Greeting.routingKey.routingKey) -> EventRouter.processor[Greeting] {
      greeting =>
        println(s"received $greeting")
        received.countDown()
        Future.unit
    }))
    val service = new ExampleService(ActorSystem("example"), ComponentName("draletra-example"), router)

    service.eventConsumer.subscribe()
    args.foreach(text => Await.result(service.eventBus.publish(Greeting(text, None)), 10.seconds))
    received.await(30, TimeUnit.SECONDS)
    Await.result(service.eventBus.terminate(), 10.seconds)
  }
}
