package draletra.events

/**
 * The routing key under which events of type E are published.
 */
final case class RoutingKeyProvider[E](routingKey: String)
