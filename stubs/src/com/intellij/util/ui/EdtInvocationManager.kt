// Stand-in for the IDE platform's event-dispatch helper: the manager in force is the last one set.
package com.intellij.util.ui

abstract class EdtInvocationManager {
  companion object {
    @Volatile
    private var current: EdtInvocationManager? = null

    @JvmStatic
    fun setEdtInvocationManager(manager: EdtInvocationManager): EdtInvocationManager? = current.also { current = manager }
  }
}
