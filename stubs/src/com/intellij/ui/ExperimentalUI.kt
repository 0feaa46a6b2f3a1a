// Stand-in for the IDE platform's new-UI setting.
package com.intellij.ui

abstract class ExperimentalUI {
  companion object {
    @Volatile
    private var newUI = true

    @JvmStatic
    fun isNewUI(): Boolean = newUI

    @JvmStatic
    fun setNewUI(value: Boolean) {
      newUI = value
    }
  }
}
