package com.jetbrains.rdclient.actions.base

import com.intellij.openapi.actionSystem.ActionUpdaterInterceptor

/** The client's new way of updating actions; it is not part of these sources, so it is off and leaves each step as it is. */
class FrontendActionUpdateInterceptor : ActionUpdaterInterceptor {
  companion object {
    fun isNewActionUpdateEnabled(): Boolean = false
  }
}
