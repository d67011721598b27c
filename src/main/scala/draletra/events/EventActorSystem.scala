/*
 * Wraps an Akka ActorSystem in a zero-cost value class that converts implicitly back to the
 * underlying ActorSystem.
 */
package draletra.events

import akka.actor.ActorSystem

final class EventActorSystem(val underlying: ActorSystem) extends AnyVal

object EventActorSystem {
  def apply(actorSystem: ActorSystem): EventActorSystem = {
    new EventActorSystem(actorSystem)
  }

  /**
   * Lets code such as actorSystem.dispatcher in EventConsumer call ActorSystem members directly on
   * the wrapper.
   */
  implicit def toActorSystem(eventActorSystem: EventActorSystem): ActorSystem = {
    eventActorSystem.underlying
  }
}
