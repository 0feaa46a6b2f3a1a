// Stand-in for the IDE platform's tool-window decorator: a panel with an optional header component.
package com.intellij.toolWindow

import javax.swing.JComponent
import javax.swing.JPanel

class InternalDecoratorImpl : JPanel() {
  var headerComponent: JComponent? = null
}
