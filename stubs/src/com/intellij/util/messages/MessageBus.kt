// Stand-in for the IDE platform's message bus: a topic is its listener interface; publishing calls
// every subscriber in turn, and one that throws is logged while the rest go on. A connection's
// subscriptions end when it is disposed.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Disposer
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any>(val listenerClass: Class<L>)

class MessageBus {
  private val subscribers = ConcurrentHashMap<Class<*>, CopyOnWriteArrayList<Lazy<Any>>>()

  /** Subscribes a listener that is made on the first message it gets; the returned action unsubscribes it. */
  fun subscribeLazily(listenerClass: Class<*>, create: () -> Any): () -> Unit {
    val subscriber = lazy(create)
    subscribers.computeIfAbsent(listenerClass) { CopyOnWriteArrayList() }.add(subscriber)
    return { subscribers[listenerClass]?.remove(subscriber) }
  }

  fun connect(): MessageBusConnection = MessageBusConnection(this)

  /** A connection whose subscriptions end when [parent] is disposed. */
  fun connect(parent: Disposable): MessageBusConnection = MessageBusConnection(this).also { Disposer.register(parent, it) }

  @Suppress("UNCHECKED_CAST")
  fun <L : Any> syncPublisher(topic: Topic<L>): L =
    Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { _, method, args ->
      for (subscriber in subscribers[topic.listenerClass].orEmpty()) {
        try {
          method.invoke(subscriber.value, *args.orEmpty())
        }
        catch (t: Throwable) {
          val cause = (t as? InvocationTargetException)?.targetException ?: t
          Logger.getInstance(MessageBus::class.java).error("Listener of ${topic.listenerClass.name} failed: $cause", cause)
        }
      }
      null
    } as L
}

class MessageBusConnection internal constructor(private val bus: MessageBus) : Disposable {
  private val unsubscribes = CopyOnWriteArrayList<() -> Unit>()

  fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
    unsubscribes += bus.subscribeLazily(topic.listenerClass) { handler }
  }

  override fun dispose() = unsubscribes.forEach { it() }
}
