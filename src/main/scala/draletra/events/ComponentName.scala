/*
 * Value-class wrapper for component names, plus a trait exposing one.
 */
package draletra.events

case class ComponentName(value: String) extends AnyVal

object ComponentName {
  /**
   * Extending Any lets value classes mix this trait in.
   */
  trait Components extends Any {
    def componentName: ComponentName
  }
}
