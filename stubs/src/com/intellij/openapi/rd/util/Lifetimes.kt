// Stand-in for the IDE platform's lifetimes of its components and its rd coroutine host: the
// application's lifetime lasts as long as the process, a project's as long as it is open (here, as
// long as the process too); coroutines that run while a lifetime lives.
package com.intellij.openapi.rd.util

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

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

/** Runs [action] in the background while this lifetime lives. */
fun Lifetime.launchNonUrgentBackground(action: suspend CoroutineScope.() -> Unit): Job = coroutineScope.launch(Dispatchers.Default, block = action)

/** Runs [action] on the event-dispatch thread as a child of this scope. */
fun CoroutineScope.launchChildOnUi(action: suspend CoroutineScope.() -> Unit): Job = launch(Dispatchers.EDT, block = action)
