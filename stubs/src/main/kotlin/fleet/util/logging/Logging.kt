// Stand-in of the host's logging: messages at info and above go to standard error.
package fleet.util.logging

import kotlin.reflect.KClass

class KLogger(val name: String) {
  private fun enabled(level: Int) = level >= threshold

  val isTraceEnabled get() = enabled(0)
  val isInfoEnabled get() = enabled(2)
  val isWarnEnabled get() = enabled(3)
  val isErrorEnabled get() = enabled(4)

  private fun log(level: Int, throwable: Throwable?, message: () -> Any?) {
    if (!enabled(level)) return
    System.err.println("[${LEVELS[level]}] $name: ${message()}")
    throwable?.printStackTrace()
  }

  fun trace(message: () -> Any?) = log(0, null, message)
  fun debug(message: () -> Any?) = log(1, null, message)
  fun info(message: () -> Any?) = log(2, null, message)
  fun warn(message: () -> Any?) = log(3, null, message)
  fun error(message: () -> Any?) = log(4, null, message)
  fun error(throwable: Throwable?, message: () -> Any?) = log(4, throwable, message)
  fun trace(throwable: Throwable?, message: () -> Any?) = log(0, throwable, message)
  fun debug(throwable: Throwable?, message: () -> Any?) = log(1, throwable, message)
  fun info(throwable: Throwable?, message: () -> Any?) = log(2, throwable, message)
  fun trace(message: String) = log(0, null) { message }
  fun info(message: String) = log(2, null) { message }
  fun warn(message: String) = log(3, null) { message }
  fun error(message: String) = log(4, null) { message }
  fun trace(throwable: Throwable?, message: String) = log(0, throwable) { message }
  fun debug(throwable: Throwable?, message: String) = log(1, throwable) { message }
  fun info(throwable: Throwable?, message: String) = log(2, throwable) { message }
  fun error(throwable: Throwable?, message: String) = log(4, throwable) { message }

  companion object {
    private val LEVELS = listOf("TRACE", "DEBUG", "INFO", "WARN", "ERROR")
    private val threshold = LEVELS.indexOf(System.getProperty("fleet.log.level", "INFO")).coerceAtLeast(0)
  }
}

object KLoggers {
  fun logger(kClass: KClass<*>): KLogger = KLogger(kClass.qualifiedName ?: kClass.toString())

  fun logger(name: String): KLogger = KLogger(name)

  /** A logger named after the file that declares [source]. */
  fun logger(source: () -> Unit): KLogger = KLogger(loggerNameFromSource(source))
}

fun loggerNameFromSource(source: () -> Unit): String = source.javaClass.name.substringBefore('$')
