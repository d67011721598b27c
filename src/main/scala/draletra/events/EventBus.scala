/*
 * Publishes typed events as persistent topic messages through the RabbitControl actor. Each
 * publish counts as done only when the actor replies with an Ack. Empty completes every call at
 * once and sends nothing. Components builds the bus from AsyncRabbitControl.Components, with a
 * logger that can be overridden. publish resolves the actor, asks it, maps the Ack back to the
 * event, and logs then re-fails any error. terminate stops the whole actor system.
 */
package draletra.events

import akka.pattern.ask
import com.spingo.op_rabbit.Message
import com.spingo.op_rabbit.properties.DeliveryModePersistence
import io.circe.Encoder
import shapeless.{Lazy, lazily}

import scala.concurrent.duration._
import scala.concurrent.Future

trait EventBus {
  def publish[E <: EventPayload](event: E)(implicit encoder: Encoder[E], routingKey: RoutingKeyProvider[E]): Future[E]
  def terminate(): Future[Unit]
}

object EventBus {

  def empty: EventBus = Empty

  /**
   * This bus does nothing: publish returns the same event at once, and terminate completes without
   * stopping anything.
   */
  object Empty extends EventBus {
    override def publish[E <: EventPayload](event: E)(implicit encoder: Encoder[E],
                                                      routingKey: RoutingKeyProvider[E]): Future[E] =
      Future.successful(event)
    override def terminate(): Future[Unit] =
      Future.successful(())
  }

  trait Components {
    this: AsyncRabbitControl.Components =>

    def eventLogger: EventLogger = EventLogger.default

    lazy val eventBus: EventBus = eventBusFromRabbitControl(Lazy(asyncRabbitControl), eventLogger)
  }

  implicit def eventBusFromRabbitControl(
      implicit rc: Lazy[AsyncRabbitControl],
      logger: EventLogger = EventLogger.default): EventBus = {
    new EventBus with RabbitPickling {

      private lazy val rabbitControl: AsyncRabbitControl = lazily[AsyncRabbitControl](rc)

      // Reading the dispatcher forces the lazy rabbitControl and its actor system.
      private implicit def ec = rabbitControl.actorSystem.dispatcher

      def publish[E <: EventPayload](event: E)(implicit encoder: Encoder[E],
                                               routingKey: RoutingKeyProvider[E]): Future[E] = {
        // The topic message is sent under the provider's routing key and marked persistent for the
        // broker.
        val message = Message.topic(
            event,
            routingKey.routingKey,
            properties = List(DeliveryModePersistence.persistent)
        )

        // The ask waits 4 seconds. A reply that is not an Ack fails collect with
        // NoSuchElementException, and that failure is logged like a timeout.
        rabbitControl.rabbitControl()
          .flatMap(actorRef => (actorRef ? message)(4.seconds))
          .collect { case _: Message.Ack => event }
          .recoverWith {
            case e =>
              logger.error(s"Publishing message with RK $routingKey failed: ${e.getMessage}", e)
              Future.failed(e)
          }
      }

      // This stops the entire actor system, including the RabbitControl actor, not just this bus.
      def terminate(): Future[Unit] = {
        rabbitControl.actorSystem
          .terminate()
          .map { _ =>
            logger.info("Terminated actor system successfully.")
          }
          .recoverWith {
            case e =>
              logger.error("Error terminating actor system.", e)
              Future.failed(e)
          }
      }
    }
  }
}
