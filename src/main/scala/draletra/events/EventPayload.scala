package draletra.events

/**
 * Marker for every event type that is published or handled.
 */
trait EventPayload
