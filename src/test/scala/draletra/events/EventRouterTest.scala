/*
 * Calls EventRouter.handleEvent directly, with no broker, covering dispatch by routing key, the
 * set of bound keys, silent discards and passing on a handler's failure.
 */
package draletra.events

import draletra.events.Broker.await
import draletra.events.EventRouter.processor
import io.circe.Json
import io.circe.syntax._
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.Future
import scala.util.Try

class EventRouterTest {
  /**
   * Handlers append to this in call order; JUnit makes a new instance per test, so each test
   * starts with it empty.
   */
  private var handled = List.empty[(String, Greeting)]
  private def handler(key: String) = RoutingKey(key) -> processor[Greeting] { greeting =>
    handled :+= key -> greeting
    Future.unit
  }
  private val failure = new RuntimeException("handler failed")
  private val router = EventRouter(
    Map(handler("a"), handler("b"), RoutingKey("fail") -> processor[Greeting](_ => Future.failed(failure))))

  @Test def routesByKeyToTheBoundHandler(): Unit = {
    await(router.handleEvent(RoutingKey("b"), Greeting("hi", Some("note")).asJson))
    assertEquals(List("b" -> Greeting("hi", Some("note"))), handled)
    assertEquals(Set("a", "b", "fail"), router.boundRoutingKeys.map(_.value).toSet)
  }

  @Test def discardsUnknownKeysWithoutReadingTheEventAndUndecodableEvents(): Unit = {
    // Evaluating the event argument would throw, so this call completing shows the event is not
    // read for an unknown key.
    await(router.handleEvent(RoutingKey("unknown"), sys.error("read the event")))
    await(router.handleEvent(RoutingKey("a"), Json.obj("other" -> Json.fromInt(1))))
    assertEquals(Nil, handled)
  }

  @Test def passesAHandlersFailureOn(): Unit =
    // assertSame requires the very exception instance, not a wrapper.
    assertSame(failure, Try(await(router.handleEvent(RoutingKey("fail"), Greeting("hi", None).asJson))).failed.get)
}
