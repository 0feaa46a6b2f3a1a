// Stand-in for the IDE platform's own starter: opens the project at the path it is given.
package com.intellij.idea

import com.intellij.ide.AppLifecycleListener
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.ProjectManager
import com.intellij.util.application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

open class IdeStarter : ModernApplicationStarter() {
  override suspend fun start(args: List<String>) = coroutineScope {
    openProjectIfNeeded(args, application, this, application.messageBus.syncPublisher(AppLifecycleListener.TOPIC))
  }

  protected open suspend fun openProjectIfNeeded(args: List<String>, app: Application, asyncCoroutineScope: CoroutineScope,
                                                 lifecyclePublisher: AppLifecycleListener) {
    lifecyclePublisher.appFrameCreated(args)
    // With no argument nothing opens here, unlike the platform, which reopens recent projects or
    // shows its welcome screen.
    val path = args.firstOrNull() ?: return
    val project = ProjectManager.getInstance().loadAndOpenProject(path)
    Logger.getInstance(IdeStarter::class.java).info("Opened $project at ${project.basePath}")
  }
}
