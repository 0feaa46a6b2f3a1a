package com.jetbrains.rd.ui.bindable.views.utils

import com.intellij.openapi.actionSystem.ActionGroup

/** A group whose children change while it is shown. */
abstract class LiveActionGroup : ActionGroup()
