/*
 * Universal trait, so value classes can mix it in, exposing a queue's bound routing keys.
 */
package draletra.events

object ConsumerQueue {
  trait Components extends Any {
    def boundRoutingKeys: Set[RoutingKey]
  }
}
