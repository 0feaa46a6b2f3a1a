// Stand-in for the IDE platform's own starter: opens the project at the path it is given.
package com.intellij.idea

import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.ProjectManager

open class IdeStarter : ModernApplicationStarter() {
  override suspend fun start(args: List<String>) {
    val path = args.firstOrNull() ?: return
    val project = ProjectManager.getInstance().loadAndOpenProject(path)
    Logger.getInstance(IdeStarter::class.java).info("Opened $project at ${project.basePath}")
  }
}
