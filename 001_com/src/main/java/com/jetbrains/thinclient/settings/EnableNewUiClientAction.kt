package com.jetbrains.thinclient.settings

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.ui.ExperimentalUI

class EnableNewUiClientAction : BaseChangeUiAction() {
    override fun update(e: AnActionEvent) {
        // The action is enabled and visible only when the new-UI state equals this flag (the new UI is off, unless inverted).
        val invert = SettingsSynchronizer.shouldInvert()
        // When the flag is set, the new-UI state is inverted
        e.presentation.isEnabledAndVisible = if (invert) ExperimentalUI.isNewUI() else !ExperimentalUI.isNewUI()
        e.presentation.selectedIcon = AllIcons.Actions.EnableNewUiSelected
    }
}
