// Stand-in for the IDE platform's lifetimes of its components and its rd coroutine host: the
// application's lifetime lasts as long as the process, a project's as long as it is open (here, as
// long as the process too).
package com.intellij.openapi.rd.util

import com.intellij.openapi.application.Application
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

private val applicationLifetime = LifetimeDefinition()
private val projectLifetimeKey = Key<LifetimeDefinition>("Project.lifetime")

@Suppress("UnusedReceiverParameter")
val Application.lifetime: Lifetime get() = applicationLifetime

fun Project.getLifetime(): Lifetime = synchronized(this) {
  getUserData(projectLifetimeKey) ?: applicationLifetime.createNested().also { putUserData(projectLifetimeKey, it) }
}

/** Runs the coroutines that rd code starts; the event-dispatch dispatcher needs no setting up here. */
object RdCoroutineHost {
  @Volatile
  var isInitialized: Boolean = false
    private set

  fun init() {
    isInitialized = true
  }
}
