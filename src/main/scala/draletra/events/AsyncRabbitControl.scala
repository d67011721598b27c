/*
 * Finds or creates a single actor named by ACTOR_NAME that runs RabbitControl, and hands it back
 * as a Future. Components builds one shared instance from the event actor system and connection
 * params. Both are passed as Lazy, so neither is evaluated until first use. rabbitControl() looks
 * the actor up by name first. If it is not found, rabbitControl() creates it from the connection
 * params. If another caller created it first, rabbitControl() looks it up again.
 */
package draletra.events

import akka.actor.{ActorNotFound, ActorRef, InvalidActorNameException, Props}
import com.spingo.op_rabbit.RabbitControl
import shapeless.{Lazy, lazily}

import scala.concurrent.Future
import scala.concurrent.duration._

trait AsyncRabbitControl extends Any {
  private[events] def rabbitControl(): Future[ActorRef]
  private[events] def actorSystem: EventActorSystem
}

object AsyncRabbitControl {
  /**
   * Both the lookup and the creation use this name, so a created actor is found by later calls.
   */
  private lazy val ACTOR_NAME = "RabbitControl"

  trait Components {
    this: ConnectionParamsComponents =>

    def eventActorSystem: EventActorSystem
    lazy val asyncRabbitControl: AsyncRabbitControl =
      asyncRabbitControlFromActorSystem(Lazy(eventActorSystem), Lazy(this))
  }

  implicit def asyncRabbitControlFromActorSystem(
      implicit as: Lazy[EventActorSystem],
      cp: Lazy[ConnectionParamsComponents]): AsyncRabbitControl = {
    new AsyncRabbitControl {

      // This is lazy, so the connection params Future is only requested when the actor has to be
      // created.
      private lazy val connectionParams = lazily[ConnectionParamsComponents](cp).connectionParams

      lazy val actorSystem: EventActorSystem = lazily[EventActorSystem](as)
      import actorSystem.underlying.dispatcher

      override def rabbitControl(): Future[ActorRef] = {
        actorSystem
          .actorSelection(actorSystem / ACTOR_NAME)
          .resolveOne(500.millis)
          .recoverWith {
            // Only ActorNotFound leads to creation; any other lookup failure is returned
            // unchanged.
            case _: ActorNotFound =>
              connectionParams
                .map { params =>
                  actorSystem.actorOf(
                      Props(
                          new RabbitControl(params)
                      ),
                      ACTOR_NAME
                  )
                }
                .recoverWith {
                  // Any other creation failure, including a failed params Future, fails the
                  // returned Future.
                  case _: InvalidActorNameException =>
                    /*
                         * Actor creation will fail if another thread has already created the RabbitControl,
                         * so lets just recurse and try to resolve again
                         */
                    rabbitControl()
                }
          }
      }
    }
  }
}
