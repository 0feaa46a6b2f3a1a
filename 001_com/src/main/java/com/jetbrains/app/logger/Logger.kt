/*
 * Maps the app's log levels onto java.util.logging and sends each message, with its cause, to a
 * JUL logger named by the dot-joined tags; tag wraps a logger to put a tag in front.
 */
package com.jetbrains.app.logger

enum class Level(val julLevel: java.util.logging.Level) {
  DEBUG(java.util.logging.Level.FINE),
  INFO(java.util.logging.Level.INFO),
  WARN(java.util.logging.Level.WARNING),
  ERROR(java.util.logging.Level.SEVERE),
}

/** The app's logger; the root one hands each message to java.util.logging, named by its tags. */
fun interface Logger {
  fun log(message: LogMessage)

  companion object : Logger {
    override fun log(message: LogMessage) {
      java.util.logging.Logger.getLogger(message.tags.joinToString(".")).log(message.level.julLevel, message.message, message.cause)
    }
  }
}

/**
 * Outer tags end up first: root.tag("a").tag("b") logs under "a.b".
 */
fun Logger.tag(tag: String): Logger = Logger { message -> log(message.copy(tags = listOf(tag) + message.tags)) }

fun Logger.warn(message: String?, cause: Throwable? = null) = log(LogMessage(Level.WARN, message, cause))
