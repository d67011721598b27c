package draletra.events

import com.spingo.op_rabbit.RabbitControl.topicExchangeName
import draletra.events.Broker._
import draletra.events.EventRouter.processor
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._
import scala.concurrent.Future

class InitEventQueueTest {
  @Test def declaresADurableQueueBoundToTheRoutingKeys(): Unit = {
    val router = EventRouter(Map(RoutingKey("test.init.bound") -> processor[Greeting](_ => Future.unit)))
    withService("draletra-test-init", router) { service =>
      await(service.initEventQueue.initEventQueue)

      // The queue and its binding are made just after the future completes, so publish until one arrives.
      val first = eventually {
        channel.basicPublish(topicExchangeName, "test.init.unbound", null, "unbound".getBytes)
        channel.basicPublish(topicExchangeName, "test.init.bound", null, "bound".getBytes)
        Option(channel.basicGet("draletra-test-init", true))
      }
      assertEquals("bound", text(first))
      // The broker accepts this declaration only if it equals the queue's own: durable, shared, kept.
      channel.queueDeclare("draletra-test-init", true, false, false, Map.empty[String, AnyRef].asJava)
    }
  }
}
