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
    // Many keys, so that a future completing before the last one is bound is caught.
    val keys = (1 to 50).map(i => RoutingKey(s"test.init.$i"))
    val router = EventRouter(keys.map(_ -> processor[Greeting](_ => Future.unit)).toMap)
    withService("draletra-test-init", router) { service =>
      await(service.initEventQueue.initEventQueue)

      channel.basicPublish(topicExchangeName, "test.init.unbound", null, "unbound".getBytes)
      channel.basicPublish(topicExchangeName, service.boundRoutingKeys.last.value, null, "bound".getBytes)
      assertEquals("bound", text(next("draletra-test-init")))
      // The broker accepts this declaration only if it equals the queue's own: durable, shared, kept.
      channel.queueDeclare("draletra-test-init", true, false, false, Map.empty[String, AnyRef].asJava)
    }
  }
}
