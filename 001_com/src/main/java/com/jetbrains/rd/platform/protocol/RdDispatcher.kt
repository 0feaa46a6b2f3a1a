package com.jetbrains.rd.platform.protocol

import com.jetbrains.rd.util.reactive.ExecutionOrder
import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rd.util.threading.asRdScheduler
import java.util.concurrent.ForkJoinPool

/** A protocol's scheduler, with a scheduler for its work in the background. */
class RdDispatcher(val scheduler: IScheduler) {
  val backgroundScheduler: IScheduler get() = background

  private companion object {
    val background = ForkJoinPool.commonPool().asRdScheduler(ExecutionOrder.OrderIndependent)
  }
}

val IScheduler.asRdDispatcher: RdDispatcher get() = RdDispatcher(this)
