// Stand-in for the IDE platform's logger: writes through java.util.logging under the category's name.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger private constructor(private val jul: java.util.logging.Logger) {
  val isDebugEnabled: Boolean get() = jul.isLoggable(Level.FINE)
  val isTraceEnabled: Boolean get() = jul.isLoggable(Level.FINER)

  fun trace(message: String) = jul.log(Level.FINER, message)
  fun debug(message: String, t: Throwable? = null) = jul.log(Level.FINE, message, t)
  fun info(message: String, t: Throwable? = null) = jul.log(Level.INFO, message, t)
  fun warn(message: String, t: Throwable? = null) = jul.log(Level.WARNING, message, t)
  fun error(message: String, t: Throwable? = null) = jul.log(Level.SEVERE, message, t)

  companion object {
    // The category is the bare class name in this stub, whereas the platform's Logger prefixes a
    // class's name with # before looking it up.
    @JvmStatic
    fun getInstance(category: Class<*>): Logger = getInstance(category.name)

    @JvmStatic
    fun getInstance(category: String): Logger = Logger(java.util.logging.Logger.getLogger(category))
  }
}

inline fun Logger.debug(message: () -> String) {
  if (isDebugEnabled) debug(message())
}

inline fun Logger.trace(message: () -> String) {
  if (isTraceEnabled) trace(message())
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

fun <T> Result<T>.getOrLogException(logger: Logger): T? = onFailure { logger.error(it.message ?: it.toString(), it) }.getOrNull()

inline fun <T> Logger.runAndLogException(action: () -> T): T? = runCatching(action).getOrLogException(this)
