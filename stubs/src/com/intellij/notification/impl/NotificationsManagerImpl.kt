// Stand-in for the IDE platform's notification manager: a notification's balloon, hidden when its parent is disposed.
package com.intellij.notification.impl

import com.intellij.notification.Notification
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.IdeFrame
import com.intellij.ui.Balloon
import com.intellij.ui.BalloonLayoutData

object NotificationsManagerImpl {
  @JvmStatic
  fun createBalloon(frame: IdeFrame, notification: Notification, showCallout: Boolean, hideOnClickOutside: Boolean,
                    layoutData: BalloonLayoutData, parentDisposable: Disposable): Balloon =
    Balloon(notification).also { balloon ->
      Disposer.register(parentDisposable, object : Disposable {
        override fun dispose() = balloon.hide()
      })
    }
}
