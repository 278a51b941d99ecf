/*
 * Adapts KdoctorLogger calls onto a KLogger, mapping v to trace, d to debug, i to info and e to
 * error. Each level comes in a lazy-message form and a plain-string form.
 */
package fleet.mercury.workspace.kdoctor

import fleet.util.logging.KLogger
import org.jetbrains.kotlin.doctor.logging.KdoctorLogger

internal class KLoggerKdoctorLogger(private val logger: KLogger) : KdoctorLogger {
  /**
   * The message lambda is passed through unevaluated.
   */
  override fun v(throwable: Throwable?, message: () -> String) {
    logger.trace(throwable, message)
  }

  override fun d(throwable: Throwable?, message: () -> String) {
    logger.debug(throwable, message)
  }

  override fun i(throwable: Throwable?, message: () -> String) {
    logger.info(throwable, message)
  }

  override fun e(throwable: Throwable?, message: () -> String) {
    logger.error(throwable, message)
  }

  /**
   * The string overloads swap the argument order: KdoctorLogger takes the message first, while the
   * KLogger call takes the throwable first.
   */
  override fun v(messageString: String, throwable: Throwable?) {
    logger.trace(throwable, messageString)
  }

  override fun d(messageString: String, throwable: Throwable?) {
    logger.debug(throwable, messageString)
  }

  override fun i(messageString: String, throwable: Throwable?) {
    logger.info(throwable, messageString)
  }

  override fun e(messageString: String, throwable: Throwable?) {
    logger.error(throwable, messageString)
  }

}
