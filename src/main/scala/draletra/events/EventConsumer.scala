/*
 * Builds an EventConsumer that first waits for queue initialization and then subscribes through
 * op-rabbit to the queue named after the component. Each message body is decoded as JSON or kept
 * raw. Valid events go to EventRouter by routing key, and invalid ones are logged and
 * acknowledged. The subscription is retried in the background whenever it fails to start.
 */
package draletra.events

import com.spingo.op_rabbit._
import com.spingo.op_rabbit.Directives._
import io.circe.Json

import scala.concurrent.duration._
import scala.concurrent.{Await, Future}
import scala.util.{Failure, Success, Try}

trait EventConsumer {
  def subscribe(): Unit
}

object EventConsumer extends RabbitPickling {

  /**
   * Left holds the original bytes with the decoding error, and Right holds the parsed JSON.
   */
  private type JsonOrRaw = Either[(Array[Byte], Throwable), Json]

  // Keeps the raw body and the parse error when the message is not valid JSON
  private implicit lazy val parseWithFallback: RabbitUnmarshaller[JsonOrRaw] = {
    (value: Array[Byte], contentType: Option[String], contentEncoding: Option[String]) =>
      {
        // Any exception from the JSON unmarshaller becomes a Left, so a bad body never aborts the
        // directive chain.
        Try {
          implicitly[RabbitUnmarshaller[Json]].unmarshall(value = value, contentType, contentEncoding)
        } match {
          case Success(p) => Right(p)
          case Failure(err) => Left((value, err))
        }
      }
  }

  /**
   * For a queue named billing, messages that op-rabbit gives up on are moved to billing.abandoned.
   */
  private implicit val recoveryStrategy =
    RecoveryStrategy.abandonedQueue(abandonQueueName = queueName => s"$queueName.abandoned")

  def defaultEventConsumer(initEventQueue: InitEventQueue,
                           eventRouter: EventRouter,
                           asyncRabbitControl: AsyncRabbitControl,
                           componentName: ComponentName.Components,
                           actorSystem: EventActorSystem)(implicit eL: EventLogger): EventConsumer = {
    new EventConsumer {

      def subscribe(): Unit = {
        // Only covers queue init and starting the retry loop, not a live subscription; a timeout
        // or init failure throws from here.
        Await.result(init(), 1.minute)
        ()
      }

      private def init(): Future[Unit] = {
        implicit val dispatcher = actorSystem.dispatcher

        // The Await runs eagerly on the calling thread, and Try turns a timeout or error into a
        // failed Future.
        val init = Future.fromTry {
          Try {
            Await.result(initEventQueue.initEventQueue, 1.minute)
          }
        }

        init.recoverWith {
          case ex =>
            Future.failed(new Exception("error initializing queue bindings", ex))
        }.map { _ =>
          // The returned Future is discarded, so subscription attempts keep going after subscribe
          // returns.
          runSubscriptionForever(componentName.componentName.value)
          ()
        }
      }

      private def runSubscriptionOnce(componentName: String): Future[SubscriptionRef] = {
        implicit val dispatcher = actorSystem.dispatcher

        asyncRabbitControl.rabbitControl().map { ctrl =>
          Subscription.run(ctrl) {
            // With qos 1, at most one unacknowledged message is delivered at a time, so events are
            // handled one by one.
            channel(qos = 1) {
              // Passive means the queue is not declared here and must already exist after init.
              consume(Queue.passive(componentName)) {
                (body(as[JsonOrRaw]) & routingKey) { (jsonOrRaw, key) =>
                  // Ack completes with the inner Future, so a failed handler Future reaches the
                  // recovery strategy, while invalid JSON is acked via Future.unit.
                  ack {
                    jsonOrRaw
                      .fold({
                        case (raw, error) =>
                          // The bytes are decoded with the platform default charset.
                          eL.warn(s"'${new String(raw)}' is not a valid json", error)
                          Future.unit
                      }, { json =>
                        // andThen only logs and keeps the original result, so the failure still
                        // propagates to ack.
                        eventRouter.handleEvent(RoutingKey(key), json).andThen {
                          case Failure(err) =>
                            val message = s"""error handling event: ${err.getMessage}
                                 |type: `$key`
                                 |body: `${json.noSpaces}`""".stripMargin
                            eL.error(message, err)
                        }
                      })
                  }
                }
              }
            }
          }
        }
      }

      // Retries the subscription until it succeeds
      private def runSubscriptionForever(componentName: String): Future[SubscriptionRef] = {
        implicit val dispatcher = actorSystem.dispatcher

        runSubscriptionOnce(componentName).recoverWith {
          case err =>
            eL.warn(err.getMessage, err)
            runSubscriptionForever(componentName)
        }
      }
    }
  }
}
