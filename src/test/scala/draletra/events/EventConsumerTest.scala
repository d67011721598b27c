/*
 * Runs a subscribed consumer against the broker. It checks that events are routed by key, that bad
 * messages are dropped without stopping consumption, and that a failing handler's message ends up
 * on the abandoned queue. Handlers record deliveries in a blocking queue, which the test polls
 * with ten-second timeouts.
 */
package draletra.events

import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}

import com.spingo.op_rabbit.RabbitControl.topicExchangeName
import draletra.events.Broker._
import draletra.events.EventRouter.processor
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.Future

class EventConsumerTest {
  private val received = new LinkedBlockingQueue[(String, Greeting)]()
  private def handler(key: String) = RoutingKey(key) -> processor[Greeting] { greeting =>
    received.put(key -> greeting)
    Future.unit
  }
  private val router = EventRouter(
    Map(
      handler("test.consume.a"),
      handler("test.consume.b"),
      RoutingKey("test.consume.fail") -> processor[Greeting](_ => Future.failed(new RuntimeException("handler failed")))
    ))

  /**
   * Publishes under the given key instead of Greeting's implicit provider, and waits for the
   * publish to complete.
   */
  private def publish(greeting: Greeting, key: String)(implicit service: ExampleService): Unit =
    await(service.eventBus.publish(greeting)(Greeting.encoder, RoutingKeyProvider(key)))

  @Test def handsEachEventToTheHandlerOfItsKey(): Unit =
    withService("draletra-test-consume", router) { implicit service =>
      service.eventConsumer.subscribe()
      publish(Greeting("one", None), "test.consume.a")
      publish(Greeting("two", Some("note")), "test.consume.b")
      assertEquals("test.consume.a" -> Greeting("one", None), received.poll(10, TimeUnit.SECONDS))
      assertEquals("test.consume.b" -> Greeting("two", Some("note")), received.poll(10, TimeUnit.SECONDS))

      // Dropped: a body that is not JSON, a key with no handler (the queue's own name on the default
      // exchange) and a payload that does not decode. The next good event still arrives.
      channel.basicPublish(topicExchangeName, "test.consume.a", null, "not json".getBytes)
      channel.basicPublish("", "draletra-test-consume", null, """{"text":"unbound"}""".getBytes)
      channel.basicPublish(topicExchangeName, "test.consume.b", null, """{"other":1}""".getBytes)
      publish(Greeting("three", None), "test.consume.a")
      assertEquals("test.consume.a" -> Greeting("three", None), received.poll(10, TimeUnit.SECONDS))

      // This handler fails, so nothing is recorded and the raw body is read from the component
      // queue's .abandoned queue.
      publish(Greeting("four", None), "test.consume.fail")
      assertEquals("""{"text":"four"}""", text(next("draletra-test-consume.abandoned")))
      // Nothing beyond the three expected deliveries was recorded.
      assertTrue(received.isEmpty)
    }
}
