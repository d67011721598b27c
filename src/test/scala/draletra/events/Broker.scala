package draletra.events

import akka.actor.ActorSystem
import com.rabbitmq.client.{Channel, ConnectionFactory, GetResponse}

import scala.concurrent.duration._
import scala.concurrent.{Await, Future}
import scala.util.Try

/**
 * Test helpers: a plain client channel on the local RabbitMQ, bounded waits and a wired service.
 */
object Broker {
  private lazy val connection = {
    val factory = new ConnectionFactory()
    factory.setHost("localhost")
    factory.newConnection()
  }
  private var openChannel: Channel = _

  // A channel error (such as a missing queue) closes the channel, so a closed one is replaced.
  def channel: Channel = synchronized {
    if (openChannel == null || !openChannel.isOpen) openChannel = connection.createChannel()
    openChannel
  }

  def await[T](future: Future[T]): T = Await.result(future, 15.seconds)

  /** Retries the block every 20 ms until it gives a value, for at most 10 seconds. */
  def eventually[T](block: => Option[T]): T = {
    val deadline = 10.seconds.fromNow
    var result = Try(block).toOption.flatten
    while (result.isEmpty && deadline.hasTimeLeft()) {
      Thread.sleep(20)
      result = Try(block).toOption.flatten
    }
    result.getOrElse(throw new AssertionError("nothing arrived in 10 seconds"))
  }

  /** Waits for the next message on the queue and takes it, acknowledged. */
  def next(queue: String): GetResponse = eventually(Option(channel.basicGet(queue, true)))

  def text(response: GetResponse): String = new String(response.getBody, "UTF-8")

  /** Runs the test on a service with its own actor system and queue, and removes both after. */
  def withService[T](name: String, router: EventRouter = EventRouter(Map.empty), port: Int = 5672)(
      test: ExampleService => T): T = {
    val service = new ExampleService(ActorSystem(name), ComponentName(name), router, port)
    try test(service)
    finally {
      Await.ready(service.eventActorSystem.underlying.terminate(), 15.seconds)
      channel.queueDelete(name)
      channel.queueDelete(s"$name.abandoned")
    }
  }
}
