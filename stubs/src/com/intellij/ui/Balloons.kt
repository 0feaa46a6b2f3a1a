// Stand-in for the IDE platform's balloons: one shows a notification until it is hidden.
package com.intellij.ui

import com.intellij.notification.Notification

class Balloon(val notification: Notification) {
  @Volatile
  var isDisposed: Boolean = false
    private set

  fun hide() {
    isDisposed = true
  }
}

class BalloonLayoutData private constructor(val showFullContent: Boolean) {
  companion object {
    @JvmStatic
    fun fullContent(): BalloonLayoutData = BalloonLayoutData(true)
  }
}
