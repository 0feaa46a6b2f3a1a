// Stand-in for the IDE platform's action groups, data contexts and the interceptor of action
// updates; each interceptor step does what it is handed unless an implementation steps in.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.actionSystem.impl.PresentationFactory
import com.intellij.openapi.actionSystem.impl.SuspendingUpdateSession
import com.intellij.openapi.project.Project

abstract class ActionGroup : AnAction() {
  abstract fun getChildren(e: AnActionEvent?): Array<AnAction>

  override fun actionPerformed(e: AnActionEvent) {}
}

/** A group that shows the children of another. */
open class ActionGroupWrapper(val delegate: ActionGroup) : ActionGroup() {
  override fun getChildren(e: AnActionEvent?): Array<AnAction> = delegate.getChildren(e)
}

object ActionPlaces {
  /** Popup places end with "Popup" here. */
  @JvmStatic
  fun isPopupPlace(place: String): Boolean = place.endsWith("Popup")
}

fun interface DataContext {
  fun getData(dataId: String): Any?
}

interface ActionUpdaterInterceptor {
  fun allowsFastUpdate(project: Project?, group: ActionGroup, place: String): Boolean = true

  fun treatDefaultActionGroupAsDynamic(): Boolean = false

  suspend fun getGroupChildren(group: ActionGroup, event: AnActionEvent, original: suspend () -> Array<AnAction>?): Array<AnAction>? = original()

  suspend fun expandActionGroup(presentationFactory: PresentationFactory, context: DataContext, place: String, group: ActionGroup,
                                isToolbarAction: Boolean, updateSession: SuspendingUpdateSession,
                                original: suspend () -> List<AnAction>): List<AnAction> = original()

  suspend fun updateAction(action: AnAction, event: AnActionEvent, original: suspend () -> Boolean?): Boolean? = original()

  suspend fun <R> runUpdateSessionForInputEvent(actions: List<AnAction>, place: String, context: DataContext, updateSession: SuspendingUpdateSession,
                                                original: suspend (List<AnAction>) -> R): R = original(actions)
}
