package com.jetbrains.thinclient.actions

import com.intellij.openapi.actionSystem.ActionGroup
import com.jetbrains.rd.actions.ActionProvider
import java.util.concurrent.ConcurrentHashMap

/** Which groups the client expands through the host: those registered under an id; known until actions are registered again. */
internal class ActionGroupExpansionStrategy {
  private val delegating = ConcurrentHashMap<ActionGroup, Boolean>()

  fun isDelegating(group: ActionGroup): Boolean = delegating.getOrPut(group) { ActionProvider.getId(group) != null }

  fun afterActionRegistration() = delegating.clear()
}
