package com.jetbrains.rd.platform.codeWithMe.util

import com.intellij.openapi.diagnostic.Logger

object ThreadUtil {
  private val logger = Logger.getInstance(javaClass)

  /** Interrupts [thread] and waits for it to end, [timeoutMs] at the most. */
  fun gracefullyJoinThread(thread: Thread, timeoutMs: Long = 5000) {
    if (thread == Thread.currentThread()) return
    thread.interrupt()
    thread.join(timeoutMs)
    if (thread.isAlive) logger.warn("Thread ${thread.name} did not end in $timeoutMs ms")
  }
}
