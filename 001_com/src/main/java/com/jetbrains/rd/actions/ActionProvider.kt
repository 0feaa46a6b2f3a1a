package com.jetbrains.rd.actions

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction

object ActionProvider {
  /** The id that [action] is registered under, if it is. */
  fun getId(action: AnAction): String? = ActionManager.getInstance().getId(action)
}
