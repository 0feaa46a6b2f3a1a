// Stand-in for the IDE platform's tool-window internals: a tool window's decorator and the topic of tool-window events.
package com.intellij.openapi.wm.ex

import com.intellij.openapi.wm.ToolWindow
import com.intellij.toolWindow.InternalDecoratorImpl
import com.intellij.util.messages.Topic

interface ToolWindowEx : ToolWindow {
  val decorator: InternalDecoratorImpl?
}

interface ToolWindowManagerListener {
  fun toolWindowShown(toolWindow: ToolWindow) {}

  companion object {
    @JvmField
    val TOPIC: Topic<ToolWindowManagerListener> = Topic(ToolWindowManagerListener::class.java)
  }
}
