package com.jetbrains.thinclient.settings

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.ui.ExperimentalUI

/** An action that changes the UI: performing it switches between the new and the classic UI. */
abstract class BaseChangeUiAction : AnAction() {
  override fun actionPerformed(e: AnActionEvent) = ExperimentalUI.setNewUI(!ExperimentalUI.isNewUI())
}
