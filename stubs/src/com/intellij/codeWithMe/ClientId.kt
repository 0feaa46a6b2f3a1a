// Stand-in for the IDE platform's client id: which client (the host itself or a remote guest) the
// current thread works for.
package com.intellij.codeWithMe

import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.application

/** The current client id's value, or null under none. */
var currentClientIdString: String?
  get() = ClientId.currentOrNull?.value
  set(value) = ClientId.currentId.set(value?.let { ClientId(it) })

data class ClientId(val value: String) {
  companion object {
    internal val currentId = ThreadLocal<ClientId?>()

    @JvmStatic
    val localId: ClientId = ClientId("Host")

    /** The host has one local client here, so the default local id is the local id. */
    @JvmStatic
    val defaultLocalId: ClientId get() = localId

    @JvmStatic
    val current: ClientId get() = currentId.get() ?: localId

    @JvmStatic
    val currentOrNull: ClientId? get() = currentId.get()

    @JvmStatic
    val cachedService: ClientSessionsManager? get() = application.getService(ClientSessionsManager::class.java)

    @JvmStatic
    val clientIdLogger: Logger = Logger.getInstance(ClientId::class.java)

    /** No id stands in for the local one here. */
    @JvmStatic
    fun isFakeLocalId(clientId: ClientId): Boolean = false

    @JvmStatic
    val isCurrentlyUnderLocalId: Boolean get() = current == localId

    @JvmStatic
    fun <T> withClientId(clientId: ClientId?, action: () -> T): T {
      val previous = currentId.get()
      currentId.set(clientId)
      try {
        return action()
      }
      finally {
        currentId.set(previous)
      }
    }
  }
}
