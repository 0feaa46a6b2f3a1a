// Stand-in for the IDE platform's dialogs: there is no screen, so a dialog that is shown closes at
// once as cancelled, and nobody is asked.
package com.intellij.openapi.ui

import com.intellij.openapi.diagnostic.Logger
import javax.swing.Icon

abstract class DialogWrapper {
  var isModal: Boolean = true
  var exitCode: Int = CANCEL_EXIT_CODE
    private set
  var isShowing: Boolean = false
    private set

  open fun show() {
    Logger.getInstance(DialogWrapper::class.java).info("${javaClass.name} has no screen to show on: cancelled")
    close(CANCEL_EXIT_CODE)
  }

  open fun close(exitCode: Int) {
    this.exitCode = exitCode
    isShowing = false
  }

  companion object {
    const val CANCEL_EXIT_CODE: Int = 1
  }
}

object Messages {
  const val OK: Int = 0

  @JvmStatic
  fun getWarningIcon(): Icon? = null
}
