/*
 * Connects the rd framework to the IDE: a logger factory that forwards rd log calls to the IDE
 * logger of the same category, a lookup of a data context's client app session, and a message-bus
 * subscription tied to an rd lifetime.
 */
package com.jetbrains.rd.platform.util

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.util.messages.MessageBus
import com.intellij.util.messages.Topic
import com.jetbrains.rd.util.ILoggerFactory
import com.jetbrains.rd.util.LogLevel
import com.jetbrains.rd.util.Logger
import com.jetbrains.rd.util.lifetime.Lifetime

/** Writes the rd framework's logging through the IDE's logger. */
object IdeaRdLoggerFactory : ILoggerFactory {
  /**
   * Each call builds a new wrapper, which fetches its IDE logger once.
   */
  override fun getLogger(category: String): Logger = object : Logger {
    private val logger = com.intellij.openapi.diagnostic.Logger.getInstance(category)

    // message.toString() turns a null message into the text "null".
    override fun log(level: LogLevel, message: Any?, throwable: Throwable?) = when (level) {
      // The trace call here takes only the message.
      LogLevel.Trace -> logger.trace(message.toString())
      LogLevel.Debug -> logger.debug(message.toString(), throwable)
      LogLevel.Info -> logger.info(message.toString(), throwable)
      LogLevel.Warn -> logger.warn(message.toString(), throwable)
      LogLevel.Error -> logger.error(message.toString(), throwable)
    }

    // Info, Warn and Error always report enabled; only Trace and Debug ask the IDE logger.
    override fun isEnabled(level: LogLevel): Boolean = when (level) {
      LogLevel.Trace -> logger.isTraceEnabled
      LogLevel.Debug -> logger.isDebugEnabled
      else -> true
    }
  }
}

/** The client application session that [context] belongs to, if it has one. */
fun getFrontendAppSession(context: DataContext): ClientAppSession? = context.getData(ClientAppSession::class.java.name) as? ClientAppSession

/** Subscribes [handler] to [topic] while [lifetime] lives. */
fun <L : Any> MessageBus.subscribe(lifetime: Lifetime, topic: Topic<L>, handler: L) =
  connect(lifetime.createNestedDisposable()).subscribe(topic, handler)
