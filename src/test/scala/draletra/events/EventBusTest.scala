/*
 * Tests publishing against the local broker: the JSON body and message properties, the failure
 * when no broker listens on the port, and termination plus the empty bus.
 */
package draletra.events

import java.net.ServerSocket

import akka.actor.ActorSystem
import akka.pattern.AskTimeoutException
import com.spingo.op_rabbit.RabbitControl
import draletra.events.Broker._
import org.junit.Assert._
import org.junit.Test

import scala.util.Try

class EventBusTest {
  private val greeting = Greeting("hi", None)

  @Test def publishSendsCompactPersistentJsonUnderTheProvidersKey(): Unit =
    withService("draletra-test-publish") { service =>
      // A server-named queue bound on the topic exchange catches the publish, so its body and
      // properties can be read back.
      val queue = channel.queueDeclare().getQueue
      val provider = RoutingKeyProvider[Greeting]("test.publish")
      channel.queueBind(queue, RabbitControl.topicExchangeName, provider.routingKey)

      assertEquals(greeting, await(service.eventBus.publish(greeting)(Greeting.encoder, provider)))
      val message = next(queue)
      assertEquals("""{"text":"hi"}""", text(message))
      assertEquals("application/json", message.getProps.getContentType)
      // AMQP delivery mode 2 marks the message persistent.
      assertEquals(2, message.getProps.getDeliveryMode.intValue)
      channel.queueDelete(queue)
    }

  @Test def publishFailsWhenNoBrokerAnswers(): Unit = {
    // Port 0 takes a free port, and closing the socket leaves that port with nothing listening.
    val socket = new ServerSocket(0)
    val closedPort = socket.getLocalPort
    socket.close()
    withService("draletra-test-no-broker", port = closedPort) { service =>
      val failure = Try(await(service.eventBus.publish(greeting))).failed.get
      // The failure's text becomes the assertion message if it is not an ask timeout.
      assertTrue(failure.toString, failure.isInstanceOf[AskTimeoutException])
    }
  }

  @Test def terminateStopsTheActorSystemAndEmptyPublishesNothing(): Unit = {
    val system = ActorSystem("draletra-test-terminate")
    await(new ExampleService(system, ComponentName("draletra-test-terminate"), EventRouter(Map.empty)).eventBus.terminate())
    assertTrue(system.whenTerminated.isCompleted)

    // EventBus.empty gives the event back without any broker.
    assertEquals(greeting, await(EventBus.empty.publish(greeting)))
  }
}
