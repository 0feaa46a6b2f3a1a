// Stand-in for the platform's UI toolkit extensions: showing or hiding a control, and folding it into a collapsible panel.
package com.jetbrains.rd.ui.bedsl.extensions

import com.jetbrains.ide.model.uiautomation.BeCollapsiblePanel
import com.jetbrains.ide.model.uiautomation.BeControl

fun BeControl.setVisibility(visible: Boolean) = this.visible.set(visible)

fun BeControl.inCollapsiblePanel(title: String, expanded: Boolean): BeCollapsiblePanel = BeCollapsiblePanel(title, this, expanded)
