package com.jetbrains.thinclient.editors.gutter

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DataContext

object TextAnnotationPopupExpansionInterceptor {
  /** The actions of a gutter text annotation's popup; this client shows no such annotations, so it expands none. */
  @Suppress("UNUSED_PARAMETER")
  fun tryIntercept(context: DataContext, place: String, group: ActionGroup): List<AnAction>? = null
}
