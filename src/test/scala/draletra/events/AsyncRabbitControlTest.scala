/*
 * Checks that two services built on one actor system get the same RabbitControl from their async
 * control.
 */
package draletra.events

import draletra.events.Broker._
import org.junit.Assert._
import org.junit.Test

class AsyncRabbitControlTest {
  @Test def oneRabbitControlPerActorSystem(): Unit =
    withService("draletra-test-control") { service =>
      val first = await(service.asyncRabbitControl.rabbitControl())
      // A separate service instance that shares the first service's actor system.
      val other = new ExampleService(service.eventActorSystem.underlying, service.componentName, EventRouter(Map.empty))
      assertEquals(first, await(other.asyncRabbitControl.rabbitControl()))
    }
}
