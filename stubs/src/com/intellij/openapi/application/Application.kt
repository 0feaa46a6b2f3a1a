// Stand-in for the IDE platform's application: services, a message bus, and one event-dispatch
// thread that runs what invokeLater and invokeAndWait hand it, under the caller's client id.
package com.intellij.openapi.application

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.ProjectManager
import java.util.concurrent.Executors

class Application : ComponentManager() {
  @Volatile
  private var dispatchThread: Thread? = null
  /**
   * This is a plain executor thread that only takes the AWT thread's name; it is not the AWT event
   * queue.
   */
  private val dispatcher = Executors.newSingleThreadExecutor { runnable ->
    Thread(runnable, "AWT-EventQueue-0").also { it.isDaemon = true; dispatchThread = it }
  }

  init {
    for (hostService in listOf(ClientSessionsManager::class.java, FileDocumentManager::class.java, ActionManager::class.java, ProjectManager::class.java)) {
      registerService(hostService, hostService)
    }
  }

  val isHeadlessEnvironment: Boolean get() = java.awt.GraphicsEnvironment.isHeadless()

  /**
   * All three flags are ignored and the process ends at once with code 0, while the platform may
   * ask for confirmation or restart.
   */
  fun exit(force: Boolean, exitConfirmed: Boolean, restart: Boolean): Nothing = kotlin.system.exitProcess(0)

  val isDispatchThread: Boolean get() = Thread.currentThread() == dispatchThread

  fun invokeLater(runnable: Runnable) {
    val clientId = ClientId.current
    dispatcher.execute { ClientId.withClientId(clientId) { runnable.run() } }
  }

  fun invokeAndWait(runnable: Runnable) {
    if (isDispatchThread) runnable.run()
    else {
      val clientId = ClientId.current
      dispatcher.submit { ClientId.withClientId(clientId) { runnable.run() } }.get()
    }
  }
}

object ApplicationManager {
  private val application = Application()

  @JvmStatic
  fun getApplication(): Application = application
}
