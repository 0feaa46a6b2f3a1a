package com.jetbrains.rd.platform.codeWithMe

import com.intellij.notification.Notification

/** The platform part's messages; their texts are not in these sources, so a message is its key. */
object CodeWithMePlatformBundle {
  fun message(key: String, vararg params: Any?): String = key
}

/** The split mode's messages; their texts are not in these sources, so a message is its key. */
object PlatformSplitBundle {
  fun message(key: String, vararg params: Any?): String = key
}

object CommonNotifications {
  enum class DisplayId {
    ACCEPT_DECLINE;

    val value: String get() = name
  }

  fun createNotification(displayId: String, title: String, content: String): Notification = Notification(displayId, title, content)
}
