// Stand-in for the IDE platform's plug-in loader: reads every META-INF/plugin.xml on the class path
// and registers what it declares: services (per client too, with a `client` attribute), application
// and project listeners, startup activities, actions and starters; a project makes its preloaded
// services when it opens. An extension that fails to load is logged and the rest go on.
package com.intellij.ide.plugins

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.newInstance
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.util.application
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

object PluginManager {
  private val logger = Logger.getInstance(PluginManager::class.java)
  private val projectServices = mutableListOf<Pair<Class<*>, Class<*>>>()
  private val preloadedProjectServices = mutableListOf<Class<*>>()
  private val projectListeners = mutableListOf<Pair<Class<*>, String>>()
  private val startupActivities = mutableListOf<String>()
  private val starters = mutableMapOf<String, String>()
  private var loaded = false

  @Synchronized
  fun loadPlugins() {
    if (loaded) return
    loaded = true
    // Every descriptor on the class path is read as it is, with no check of dependencies between
    // plug-ins, unlike the platform's loader.
    for (url in PluginManager::class.java.classLoader.getResources("META-INF/plugin.xml")) {
      logger.info("Loading plug-in descriptor $url")
      val elements = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(url.openStream()).getElementsByTagName("*")
      for (i in 0 until elements.length) {
        val element = elements.item(i) as Element
        try {
          register(element)
        }
        catch (t: Throwable) {
          logger.error("Failed to load <${element.tagName}> ${element.attributes.getNamedItem("class") ?: element.getAttribute("serviceImplementation")}: $t", t)
        }
      }
    }
  }

  private fun register(element: Element) {
    fun attribute(name: String) = element.getAttribute(name).takeIf { it.isNotEmpty() }
    // a service's class loads (and runs its static initialisation) when the service is first made
    fun service() = Class.forName(attribute("serviceImplementation"), false, PluginManager::class.java.classLoader).let { implementation ->
      (attribute("serviceInterface")?.let { Class.forName(it) } ?: implementation) to implementation
    }
    // Only these tags count here. Other extensions and extension points are skipped, where the
    // platform registers them. A client attribute of any value registers a service for every kind
    // of session, while the platform goes by the attribute's value.
    when (element.tagName) {
      "applicationService" -> service().let { (service, implementation) ->
        if (attribute("client") != null) ClientSessionsManager.perClientAppServices += service to implementation
        else application.registerService(service, implementation)
      }
      "projectService" -> service().let {
        if (attribute("client") != null) ClientSessionsManager.perClientProjectServices += it else projectServices += it
        if (attribute("preload") == "true") preloadedProjectServices += it.first
      }
      "postStartupActivity" -> startupActivities += attribute("implementation")!!
      "appStarter" -> starters[attribute("id")!!] = attribute("implementation")!!
      "action" -> attribute("class")!!.let { name -> ActionManager.getInstance().registerAction(attribute("id") ?: name) { Class.forName(name).getDeclaredConstructor().newInstance() as AnAction } }
      "listener" -> {
        val topic = Class.forName(attribute("topic")!!)
        val listener = attribute("class")!!
        if ((element.parentNode as Element).tagName == "projectListeners") projectListeners += topic to listener
        else application.messageBus.subscribeLazily(topic) { newInstance(Class.forName(listener), application) }
      }
    }
  }

  fun starterClass(id: String): Class<*>? = starters[id]?.let { Class.forName(it) }

  fun starterId(starterClass: Class<*>): String? = starters.entries.firstOrNull { it.value == starterClass.name }?.key

  fun registerProjectExtensions(project: Project) {
    projectServices.forEach { (service, implementation) -> project.registerService(service, implementation) }
    projectListeners.forEach { (topic, listener) -> project.messageBus.subscribeLazily(topic) { newInstance(Class.forName(listener), project) } }
    for (service in preloadedProjectServices) {
      runCatching { project.getService(service) }.onFailure { logger.error("Service ${service.name} failed to load for $project: $it", it) }
    }
  }

  fun startupActivities(project: Project): List<ProjectActivity> = startupActivities.mapNotNull { name ->
    runCatching { Class.forName(name).getDeclaredConstructor().newInstance() as ProjectActivity }
      .onFailure { logger.error("Startup activity $name failed to load for $project: $it", it) }.getOrNull()
  }
}
