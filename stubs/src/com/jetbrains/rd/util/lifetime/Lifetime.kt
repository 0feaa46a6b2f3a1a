// Small working replacement for the rd framework's lifetimes: a lifetime runs the actions
// registered on it, newest first, when its definition terminates; a nested one ends with its parent.
package com.jetbrains.rd.util.lifetime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

open class Lifetime internal constructor() {
  private val terminationActions = ArrayList<() -> Unit>()
  @Volatile
  internal var alive = true

  /** Runs [action] when this lifetime terminates, or at once when it has already terminated. */
  fun onTermination(action: () -> Unit) {
    if (!onTerminationIfAlive(action)) action()
  }

  /** Closes [closeable] when this lifetime terminates. */
  fun onTermination(closeable: AutoCloseable) = onTermination { closeable.close() }

  /** Runs [action] when this lifetime terminates; returns false, running nothing, when it has already terminated. */
  fun onTerminationIfAlive(action: () -> Unit): Boolean = synchronized(terminationActions) {
    if (alive) terminationActions += action
    alive
  }

  /** Runs [opening] and, when this lifetime ends, [terminationAction]; runs neither once it has ended. */
  fun bracketIfAlive(opening: () -> Unit, terminationAction: () -> Unit) {
    synchronized(terminationActions) {
      if (!alive) return
      opening()
      terminationActions += terminationAction
    }
  }

  /** A scope whose coroutines are cancelled when this lifetime ends. */
  val coroutineScope: CoroutineScope by lazy { CoroutineScope(SupervisorJob()).also { scope -> onTermination { scope.cancel() } } }

  fun createNested(): LifetimeDefinition = LifetimeDefinition().also { nested -> onTermination { nested.terminate() } }

  companion object {
    /** A lifetime that never ends. */
    val Eternal: Lifetime = LifetimeDefinition()
  }

  internal fun terminateNow() {
    val actions = synchronized(terminationActions) {
      if (!alive) return
      alive = false
      terminationActions.toList().also { terminationActions.clear() }
    }
    actions.asReversed().forEach { it() }
  }
}

class LifetimeDefinition : Lifetime() {
  val lifetime: Lifetime get() = this

  fun terminate() = terminateNow()
}

val Lifetime.isAlive: Boolean get() = alive

val Lifetime.isNotAlive: Boolean get() = !alive
