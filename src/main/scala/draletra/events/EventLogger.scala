package draletra.events

import org.slf4j._

/**
 * Value class around an SLF4J Logger, giving a default logger named draletra-events and an
 * implicit conversion back.
 */
final class EventLogger(val underlying: Logger) extends AnyVal

object EventLogger {
  def apply(logger: Logger): EventLogger = new EventLogger(logger)

  def default: EventLogger = new EventLogger(LoggerFactory.getLogger("draletra-events"))

  implicit def toLogger(el: EventLogger): Logger = el.underlying
}
