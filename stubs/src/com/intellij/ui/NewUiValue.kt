// Stand-in for the IDE platform's stored new-UI value and its icon manager.
package com.intellij.ui

object NewUiValue {
  /** Uses [value] for this session without storing it. */
  @JvmStatic
  fun overrideNewUiForOneRemDevSession(value: Boolean) = ExperimentalUI.setNewUI(value)
}

object IconManager {
  @JvmStatic
  fun activate(loader: Any?) {}
}
