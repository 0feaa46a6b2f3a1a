// Stand-in for the IDE platform's notification panel: a text on a background, with a close action.
package com.intellij.ui

import java.awt.Color
import javax.swing.JPanel

open class EditorNotificationPanel(background: Color?) : JPanel() {
  var text: String = ""
  var closeAction: Runnable? = null
    private set

  init {
    this.background = background
  }

  fun setCloseAction(action: Runnable) {
    closeAction = action
  }
}
