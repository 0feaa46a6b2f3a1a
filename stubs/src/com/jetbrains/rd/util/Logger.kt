// Small working replacement for the rd framework's logging: a logger by category writes through the
// factory that Statics holds for ILoggerFactory, or through java.util.logging while none is pushed.
package com.jetbrains.rd.util

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.reflect.KClass

enum class LogLevel(internal val jul: java.util.logging.Level) {
  Trace(java.util.logging.Level.FINER), Debug(java.util.logging.Level.FINE), Info(java.util.logging.Level.INFO),
  Warn(java.util.logging.Level.WARNING), Error(java.util.logging.Level.SEVERE)
}

interface Logger {
  fun log(level: LogLevel, message: Any?, throwable: Throwable?)

  fun isEnabled(level: LogLevel): Boolean
}

interface ILoggerFactory {
  fun getLogger(category: String): Logger
}

/** Process-wide values by type: the last one pushed is the one in force. */
class Statics<T : Any> private constructor() {
  private val stack = CopyOnWriteArrayList<T>()

  val value: T? get() = stack.lastOrNull()

  fun push(value: T) {
    stack += value
  }

  companion object {
    private val all = ConcurrentHashMap<KClass<*>, Statics<*>>()

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> of(type: KClass<T>): Statics<T> = all.computeIfAbsent(type) { Statics<T>() } as Statics<T>
  }
}

private class JulLogger(category: String) : Logger {
  private val jul = java.util.logging.Logger.getLogger(category)

  override fun log(level: LogLevel, message: Any?, throwable: Throwable?) = jul.log(level.jul, message?.toString(), throwable)

  override fun isEnabled(level: LogLevel): Boolean = jul.isLoggable(level.jul)
}

/** Writes through the logger factory in force at each call. */
class SwitchLogger(private val category: String) : Logger {
  private val logger: Logger get() = Statics.of(ILoggerFactory::class).value?.getLogger(category) ?: JulLogger(category)

  override fun log(level: LogLevel, message: Any?, throwable: Throwable?) = logger.log(level, message, throwable)

  override fun isEnabled(level: LogLevel): Boolean = logger.isEnabled(level)
}

fun getLogger(category: String): SwitchLogger = SwitchLogger(category)

inline fun Logger.info(message: () -> Any?) {
  if (isEnabled(LogLevel.Info)) log(LogLevel.Info, message(), null)
}

fun Logger.error(message: Any?, throwable: Throwable? = null) = log(LogLevel.Error, message, throwable)

/** The logger that rd code reports its errors to. */
object RdDefaultErrorLoggerHolder {
  fun getDefaultErrorLogger(): Logger = getLogger("rd.error")
}
