// Stand-in for the IDE platform's update queue: updates with the same identity merge, and what is
// queued runs on the event-dispatch thread once the merging time span has passed.
package com.intellij.util.ui.update

import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.application
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

abstract class Update(val identity: Any) : Runnable

class MergingUpdateQueue(private val name: String, private val mergingTimeSpan: Int) {
  private val pending = LinkedHashMap<Any, Update>()

  fun queue(update: Update) {
    synchronized(pending) {
      pending.remove(update.identity)
      pending[update.identity] = update
    }
    timer.schedule({ application.invokeLater { flush() } }, mergingTimeSpan.toLong(), TimeUnit.MILLISECONDS)
  }

  fun flush() {
    val updates = synchronized(pending) { pending.values.toList().also { pending.clear() } }
    for (update in updates) {
      try {
        update.run()
      }
      catch (t: Throwable) {
        Logger.getInstance(MergingUpdateQueue::class.java).error("Update in $name failed: $t", t)
      }
    }
  }

  private companion object {
    val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "MergingUpdateQueue").apply { isDaemon = true } }
  }
}
