// Stand-in for the IDE platform's component managers (the application, a project, a client session):
// each has a message bus and services, made on first use,
// and user data from the implementation registered for them.
package com.intellij.openapi.components

import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.util.messages.MessageBus
import java.util.concurrent.ConcurrentHashMap

abstract class ComponentManager : UserDataHolderBase() {
  val messageBus: MessageBus = MessageBus()
  private val implementations = ConcurrentHashMap<Class<*>, Class<*>>()
  private val instances = ConcurrentHashMap<Class<*>, Any>()

  fun registerService(serviceClass: Class<*>, implementation: Class<*>) {
    implementations[serviceClass] = implementation
  }

  /** The implementation registered for [serviceClass], made on first use with this manager or nothing as its argument. */
  open fun <T : Any> getService(serviceClass: Class<T>): T? {
    val implementation = implementations[serviceClass] ?: return null
    return serviceClass.cast(instances[serviceClass] ?: synchronized(instances) {
      instances.getOrPut(serviceClass) { newInstance(implementation, this) }
    })
  }
}

/** Makes [implementation] with the constructor that takes [owner], or the one that takes nothing. */
fun newInstance(implementation: Class<*>, owner: Any): Any {
  val withOwner = implementation.constructors.firstOrNull { it.parameterCount == 1 && it.parameterTypes[0].isInstance(owner) }
  return withOwner?.newInstance(owner) ?: implementation.getDeclaredConstructor().also { it.isAccessible = true }.newInstance()
}

inline fun <reified T : Any> ComponentManager.service(): T =
  getService(T::class.java) ?: throw IllegalStateException("No service ${T::class.java.name} in $this")

inline fun <reified T : Any> service(): T = com.intellij.openapi.application.ApplicationManager.getApplication().service()
