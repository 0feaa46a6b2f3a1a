// Stand-in for the IDE platform's projects: a project is a folder with its services, message bus,
// the plug-in's project listeners, and the host's own client sessions and file editors.
package com.intellij.openapi.project

import com.intellij.ide.plugins.PluginManager
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.util.application
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking

class Project internal constructor(val basePath: String) : ComponentManager() {
  val name: String = Path.of(basePath).fileName?.toString() ?: basePath

  override fun toString(): String = "Project($name)"
}

class ProjectManager {
  val openProjects: MutableList<Project> = CopyOnWriteArrayList()

  /** Opens the folder at [path] as a project and runs the plug-in's startup activities on it. */
  fun loadAndOpenProject(path: String): Project {
    val project = Project(Path.of(path).toAbsolutePath().normalize().toString())
    project.registerService(ClientSessionsManager::class.java, ClientSessionsManager::class.java)
    project.registerService(FileEditorManager::class.java, FileEditorManager::class.java)
    PluginManager.registerProjectExtensions(project)
    openProjects += project
    for (activity in PluginManager.startupActivities(project)) {
      try {
        runBlocking { activity.execute(project) }
      }
      catch (t: Throwable) {
        Logger.getInstance(ProjectManager::class.java).error("Startup activity ${activity.javaClass.name} failed: $t", t)
      }
    }
    return project
  }

  companion object {
    @JvmStatic
    fun getInstance(): ProjectManager = application.getService(ProjectManager::class.java)!!
  }
}
