// Stand-in for the IDE platform's action system: actions registered by id, and the event with the
// presentation that an action's update fills in.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.application
import java.util.concurrent.ConcurrentHashMap
import javax.swing.Icon

class Presentation {
  var isEnabledAndVisible: Boolean = true
  var selectedIcon: Icon? = null
}

class AnActionEvent(val presentation: Presentation)

abstract class AnAction {
  open fun update(e: AnActionEvent) {}

  abstract fun actionPerformed(e: AnActionEvent)
}

class ActionManager {
  private val actions = ConcurrentHashMap<String, Lazy<AnAction?>>()

  /** Registers an action that is made on first use; one that fails to load is logged and stays unavailable. */
  fun registerAction(id: String, create: () -> AnAction) {
    actions[id] = lazy {
      runCatching(create).onFailure { Logger.getInstance(ActionManager::class.java).error("Action $id failed to load: $it", it) }.getOrNull()
    }
  }

  fun getAction(id: String): AnAction? = actions[id]?.value

  /** The id of [action] among the actions made so far. */
  fun getId(action: AnAction): String? = actions.entries.firstOrNull { it.value.isInitialized() && it.value.value === action }?.key

  companion object {
    @JvmStatic
    fun getInstance(): ActionManager = application.getService(ActionManager::class.java)!!
  }
}
