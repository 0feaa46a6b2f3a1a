// Stand-in for the IDE platform's notifications: a titled message with a listener for its links.
package com.intellij.notification

import javax.swing.event.HyperlinkEvent

class Notification(val groupId: String, val title: String, val content: String) {
  var listener: NotificationListener? = null
    private set
  var isImportant: Boolean = false
    private set
  var isExpired: Boolean = false
    private set

  fun setListener(listener: NotificationListener): Notification = also { this.listener = listener }

  fun setImportant(important: Boolean): Notification = also { isImportant = important }

  fun expire() {
    isExpired = true
  }
}

interface NotificationListener {
  fun hyperlinkUpdate(notification: Notification, event: HyperlinkEvent)

  /** Hears only the links that are activated. */
  abstract class Adapter : NotificationListener {
    override fun hyperlinkUpdate(notification: Notification, event: HyperlinkEvent) {
      if (event.eventType == HyperlinkEvent.EventType.ACTIVATED) hyperlinkActivated(notification, event)
    }

    protected abstract fun hyperlinkActivated(notification: Notification, event: HyperlinkEvent)
  }
}
