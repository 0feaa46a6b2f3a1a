package com.jetbrains.thinclient.settings

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.ui.ExperimentalUI

class EnableNewUiClientAction : BaseChangeUiAction() {
    override fun update(e: AnActionEvent) {
        // The action is enabled and visible only when the new-UI state differs from this flag.
        val flag = SettingsSynchronizer.shouldInvert()
        // When the flag is set, the new-UI state is inverted
        e.presentation.isEnabledAndVisible = if (flag) !ExperimentalUI.isNewUI() else ExperimentalUI.isNewUI()
        e.presentation.selectedIcon = AllIcons.Actions.EnableNewUiSelected
    }
}
