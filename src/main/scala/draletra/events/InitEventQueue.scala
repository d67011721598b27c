/*
 * Declares a durable queue named after the component and binds it to the topic exchange once per
 * routing key. The rabbit control supplies the connection actor, which is polled until connected.
 * A dedicated channel is then created and also polled until connected. Declare and bind commands
 * go to that channel, and a final marker message completes the result once they have run.
 * Dependencies arrive as Lazy implicits and are resolved only when initEventQueue runs.
 */
package draletra.events

import java.util.concurrent.TimeoutException

import akka.actor.ActorRef
import akka.pattern.{after, ask}
import akka.util.Timeout
import com.newmotion.akka.rabbitmq.{ChannelActor, ChannelCreated, ChannelMessage, ConnectionActor, CreateChannel}
import com.spingo.op_rabbit.RabbitControl
import shapeless.{Lazy, lazily}

import scala.collection.JavaConverters._
import scala.concurrent.duration.{DurationInt, FiniteDuration}
import scala.concurrent.{ExecutionContextExecutor, Future, Promise}
import scala.reflect.ClassTag
import scala.util.Failure

final class InitEventQueue()(
    implicit componentWithName: Lazy[ComponentName.Components],
    componentWithConsumerQueue: Lazy[ConsumerQueue.Components],
    rabbitControl: Lazy[AsyncRabbitControl]
) {

  implicit val logger: EventLogger = EventLogger.default

  /**
   * Ten seconds serves both as the timeout of every ask and as the total polling budget of
   * waitUntilConnected.
   */
  private lazy implicit val timeout: Timeout = 10.seconds

  private lazy val ctr: AsyncRabbitControl = lazily[AsyncRabbitControl]

  /**
   * A def, so the dispatcher is looked up on each use; it forces the lazy rabbit control.
   */
  private implicit def ctx: ExecutionContextExecutor = ctr.actorSystem.dispatcher

  /**
   * The ClassTag lets mapTo check the reply type, and the reply is compared to connected by
   * equality, through the backticked pattern.
   */
  private def waitUntilConnected[State: ClassTag](actor: ActorRef, connected: State, getState: Any): Future[Unit] = {
    // polls the actor's state until it is connected or the timeout is used up
    def loop(timeLeft: FiniteDuration): Future[Unit] = {
      if (timeLeft > 0.millis) {
        (actor ? getState)
          .mapTo[State]
          .flatMap {
            case `connected` => Future.unit
            case _ =>
              // Only the pause is subtracted from the budget, not the time an ask takes. A
              // 10-second budget with 10 ms pauses allows up to 1000 polls, and the real elapsed
              // time can exceed ten seconds.
              val pause = 10.millis
              after(pause, ctr.actorSystem.scheduler)(loop(timeLeft - pause))
          }
      } else {
        Future.failed(new TimeoutException(s"$actor didn't connect in ${timeout.duration}"))
      }
    }

    loop(timeout.duration)
  }

  def initEventQueue: Future[Unit] = {
    for {
      rabbitControl <- ctr.rabbitControl()
      // Resolved inside the for, so only after the rabbit control future has completed.
      routingKeys = lazily[ConsumerQueue.Components].boundRoutingKeys
      componentName = lazily[ComponentName.Components].componentName
      connectionActor <- (rabbitControl ? RabbitControl.GetConnectionActor).mapTo[ActorRef]
      () <- waitUntilConnected[ConnectionActor.State](connectionActor, ConnectionActor.Connected, ConnectionActor.GetState)
      // Each call creates a new channel actor under this name.
      channelCreated <- (connectionActor ? CreateChannel(ChannelActor.props(), Some("queueInitializer")))
        .mapTo[ChannelCreated]
      () <- waitUntilConnected[ChannelActor.State](channelCreated.channel, ChannelActor.Connected, ChannelActor.GetState)
        .andThen { case Failure(_) => ctr.actorSystem.stop(channelCreated.channel) }
      message = ChannelMessage { channel =>
        // Arguments are durable true, exclusive false and autoDelete false, with no extra queue
        // arguments, so the queue outlives this channel and connection.
        channel.queueDeclare(componentName.value, true, false, false, Map.empty[String, AnyRef].asJava)
      }
      () = channelCreated.channel ! message
      () = routingKeys.foreach { key =>
        val message = ChannelMessage { channel =>
          channel.queueBind(componentName.value, RabbitControl.topicExchangeName, key.value)
        }
        channelCreated.channel ! message
      }
      // The channel runs its messages in order, so this one completes once the queue is declared and bound.
      bound = Promise[Unit]()
      () = channelCreated.channel ! ChannelMessage(_ => bound.success(()))
      () <- bound.future
    } yield {
      // the channel is stopped later, without waiting for it
      after(5.minutes, ctr.actorSystem.scheduler)(Future(ctr.actorSystem.stop(channelCreated.channel)))
      ()
    }
  }
}

object InitEventQueue {

  /**
   * Makes an InitEventQueue available wherever all three Lazy dependencies are implicitly in
   * scope.
   */
  implicit def initEventQueueFromRabbitControl(implicit rabbitControl: Lazy[AsyncRabbitControl],
                                               componentWithName: Lazy[ComponentName.Components],
                                               componentWithConsumerQueue: Lazy[ConsumerQueue.Components])
    : InitEventQueue = {
    new InitEventQueue()(componentWithName, componentWithConsumerQueue, rabbitControl)
  }

  trait Components {
    self: AsyncRabbitControl.Components with ComponentName.Components with ConsumerQueue.Components =>
    lazy val initEventQueue: InitEventQueue =
      // The self-type lets this component serve as both the name and the consumer-queue
      // dependency. The lazy val builds a single instance on first access.
      InitEventQueue.initEventQueueFromRabbitControl(Lazy(asyncRabbitControl), Lazy(this), Lazy(this))
  }
}
