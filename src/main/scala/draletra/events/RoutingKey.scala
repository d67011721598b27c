/*
 * Routing key string wrapped in a value class, used as router map keys.
 */
package draletra.events

case class RoutingKey(value: String) extends AnyVal
