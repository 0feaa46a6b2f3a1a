/*
 * Runs the update of the registered EnableNewUiClientAction for all four pairs of the new-UI state
 * and SettingsSynchronizer.invert. It expects the action to be enabled and visible only when the
 * two values match.
 */
package com.jetbrains.thinclient.settings

import com.intellij.ide.plugins.PluginManager
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.ui.ExperimentalUI
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class EnableNewUiClientActionTest {
  @Test
  fun `the action is visible exactly when the new-UI state equals the flag`() {
    PluginManager.loadPlugins()
    // The !! fails the test when the action is not registered or failed to load, since getAction
    // then gives null.
    val action = ActionManager.getInstance().getAction("EnableNewUiClientAction")!!
    try {
      for (newUi in listOf(true, false)) {
        for (flag in listOf(false, true)) {
          ExperimentalUI.setNewUI(newUi)
          SettingsSynchronizer.invert = flag
          val event = AnActionEvent(Presentation())
          action.update(event)
          assertEquals(newUi == flag, event.presentation.isEnabledAndVisible, "new UI $newUi, flag $flag")
        }
      }
    }
    finally {
      // Puts back the new UI and a false flag, so later tests start from those values.
      ExperimentalUI.setNewUI(true)
      SettingsSynchronizer.invert = false
    }
  }
}
