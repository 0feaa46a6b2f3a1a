// Stand-in for the IDE platform's client sessions: one application session per connected client,
// one project session per project it has open; each holds the per-client services that the
// plug-in declares with a `client` attribute.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.service
import com.intellij.openapi.application.Application
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

enum class ClientKind { LOCAL, REMOTE, ALL }

abstract class ClientSession(val clientId: ClientId, val kind: ClientKind, perClientServices: List<Pair<Class<*>, Class<*>>>) : ComponentManager() {
  init {
    perClientServices.forEach { (service, implementation) -> registerService(service, implementation) }
  }

  override fun toString(): String = "${javaClass.simpleName}($clientId)"
}

class ClientAppSession(clientId: ClientId, kind: ClientKind) : ClientSession(clientId, kind, ClientSessionsManager.perClientAppServices) {
  val projectSessions: MutableList<ClientProjectSession> = CopyOnWriteArrayList()
}

class ClientProjectSession(val appSession: ClientAppSession, val project: Project)
  : ClientSession(appSession.clientId, appSession.kind, ClientSessionsManager.perClientProjectServices) {
  init {
    appSession.projectSessions += this
  }
}

/** The sessions of the application or of one project. */
class ClientSessionsManager {
  private val sessions = CopyOnWriteArrayList<ClientSession>()

  fun getSessions(kind: ClientKind): List<ClientSession> = sessions.filter { kind == ClientKind.ALL || it.kind == kind }

  fun registerSession(session: ClientSession) {
    sessions += session
  }

  /** The session of [clientId] here, if it has one. */
  internal fun getSession(clientId: ClientId): ClientSession? = sessions.firstOrNull { it.clientId == clientId }

  /** The host's own id, or the id of a client that has a session here. */
  fun isValid(clientId: ClientId): Boolean = clientId == ClientId.localId || getSession(clientId) != null

  companion object {
    fun getProjectSession(project: Project, clientId: ClientId): ClientProjectSession? =
      project.service<ClientSessionsManager>().getSession(clientId) as ClientProjectSession?

    val perClientAppServices: MutableList<Pair<Class<*>, Class<*>>> = CopyOnWriteArrayList()
    val perClientProjectServices: MutableList<Pair<Class<*>, Class<*>>> = CopyOnWriteArrayList()
  }
}

object ClientSessionsUtil {
  /** The application session of the current client. */
  fun getCurrentSession(application: Application): ClientAppSession =
    application.service<ClientSessionsManager>().getSession(ClientId.current) as ClientAppSession? ?: throw NoSuchElementException("No session of ${ClientId.current}")
}
