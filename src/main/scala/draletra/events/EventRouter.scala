/*
 * Routes JSON events to handlers by routing key. Each key maps to an EventProcessor that pairs a
 * decoder with a handler. A matching event is decoded and handed to that handler's future. An
 * unknown key or a decoding failure is logged as a warning and yields an already completed future
 * instead of a failed one.
 */
package draletra.events

import io.circe.{Decoder, DecodingFailure, Json}

import scala.concurrent.Future

trait EventRouter {

  def boundRoutingKeys: List[RoutingKey]

  /** Discards events with no bound handler (but gives you a warn log!)
    */
  def handleEvent(path: RoutingKey, event: => Json): Future[Unit]
}

object EventRouter {

  def apply(
      handlers: Map[RoutingKey, EventProcessor[_ <: EventPayload]]
  )(implicit logger: EventLogger = EventLogger.default): EventRouter = {
    new Impl(handlers, logger)
  }

  final case class EventProcessor[T <: EventPayload](
      handler: EventHandler[T],
      decoder: Decoder[T]
  )

  def processor[T <: EventPayload](h: EventHandler[T])(implicit d: Decoder[T]): EventProcessor[T] = {
    EventProcessor(h, d)
  }

  private final class Impl(handlers: Map[RoutingKey, EventProcessor[_ <: EventPayload]], logger: EventLogger)
    extends EventRouter {

    /**
     * Computed once, on first access, from the handler map's keys. The order follows the map's
     * iteration order.
     */
    override lazy val boundRoutingKeys: List[RoutingKey] = handlers.keys.toList

    override def handleEvent(path: RoutingKey, event: => Json): Future[Unit] = {
      // The by-name event is evaluated only when a processor exists for the key, so unrouted
      // events are never built.
      handlers.get(path) match {
        case Some(handlerWithDecoder) =>
          decodeAndHandle(path, event, handlerWithDecoder)

        case None =>
          logger.warn(s"no handler defined for $path, discarding event")
          Future.successful(())
      }
    }

    private def decodeAndHandle(
        path: RoutingKey,
        json: Json,
        handlerWithDecoder: EventProcessor[_ <: EventPayload]
    ): Future[Unit] = {
      // The casts rely on the decoder and handler of one EventProcessor sharing the same T, as
      // processor builds them; T is erased, so the casts are unchecked at runtime.
      type T = EventPayload

      // we get an existential here, so fun times ahead

      json.as[T](handlerWithDecoder.decoder.asInstanceOf[Decoder[T]]) match {
        case Right(payload) =>
          handlerWithDecoder.handler.asInstanceOf[EventHandler[T]].handleEvent(payload)

        case Left(error: DecodingFailure) =>
          logger.warn(s"$path could not be parsed, will discard event!", error)
          Future.successful(())
      }
    }
  }
}
