// Stand-in for the IDE platform's window manager and tool windows: the host runs headless here, so
// a project has no frame and no tool windows.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project
import com.intellij.ui.Balloon

interface BalloonLayout {
  fun add(balloon: Balloon)
}

interface IdeFrame {
  val balloonLayout: BalloonLayout?
}

class WindowManager {
  fun getIdeFrame(project: Project?): IdeFrame? = null

  companion object {
    private val instance = WindowManager()

    @JvmStatic
    fun getInstance(): WindowManager = instance
  }
}

interface ToolWindow {
  val id: String
  val contentManagerIfCreated: Any?
}

class ToolWindowManager {
  val toolWindowIds: Array<String> = emptyArray()

  fun getToolWindow(id: String): ToolWindow? = null

  companion object {
    private val instance = ToolWindowManager()

    @JvmStatic
    fun getInstance(project: Project): ToolWindowManager = instance
  }
}
