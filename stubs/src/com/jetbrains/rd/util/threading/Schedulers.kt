// Small working replacement for the rd framework's executor schedulers: queued actions run on the
// executor; a sequential one runs them one at a time, in order.
package com.jetbrains.rd.util.threading

import com.jetbrains.rd.util.reactive.ExecutionOrder
import com.jetbrains.rd.util.reactive.IScheduler
import java.util.concurrent.Executor

private class ExecutorScheduler(private val executor: Executor, private val order: ExecutionOrder) : IScheduler {
  private val running = ThreadLocal.withInitial { false }
  private val pending = ArrayDeque<() -> Unit>()
  private var draining = false

  override val isActive: Boolean get() = running.get()

  private fun run(action: () -> Unit) {
    running.set(true)
    try {
      action()
    }
    finally {
      running.set(false)
    }
  }

  override fun queue(action: () -> Unit) {
    if (order != ExecutionOrder.Sequential) return executor.execute { run(action) }
    synchronized(pending) {
      pending.addLast(action)
      if (draining) return
      draining = true
    }
    executor.execute {
      while (true) {
        val next: () -> Unit = synchronized(pending) {
          pending.removeFirstOrNull().also { if (it == null) draining = false }
        } ?: break
        run(next)
      }
    }
  }
}

fun Executor.asRdScheduler(order: ExecutionOrder): IScheduler = ExecutorScheduler(this, order)
