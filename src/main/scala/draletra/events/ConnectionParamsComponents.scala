/*
 * Mixin that supplies op-rabbit connection parameters, resolved asynchronously as a Future.
 */
package draletra.events

import com.spingo.op_rabbit.ConnectionParams

import scala.concurrent.Future

trait ConnectionParamsComponents {
  /**
   * Callers must wait on or map this Future before using the parameters.
   */
  def connectionParams: Future[ConnectionParams]
}
