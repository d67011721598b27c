/*
 * Contract for an asynchronous handler of one event payload type.
 */
package draletra.events

import scala.concurrent.Future

trait EventHandler[T <: EventPayload] {
  def handleEvent(event: T): Future[Unit]
}
