// Small working replacement for the rd framework's schedulers: a scheduler runs queued actions in
// its own order; invokeOrQueue runs at once on the scheduler's own thread.
package com.jetbrains.rd.util.reactive

enum class ExecutionOrder { Sequential, OrderIndependent }

interface IScheduler {
  val isActive: Boolean

  fun queue(action: () -> Unit)

  fun invokeOrQueue(action: () -> Unit) {
    if (isActive) action() else queue(action)
  }
}
