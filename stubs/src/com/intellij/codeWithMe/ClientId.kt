// Stand-in for the IDE platform's client id: which client (the host itself or a remote guest) the
// current thread works for.
package com.intellij.codeWithMe

data class ClientId(val value: String) {
  companion object {
    private val currentId = ThreadLocal<ClientId?>()

    @JvmStatic
    val localId: ClientId = ClientId("Host")

    @JvmStatic
    val current: ClientId get() = currentId.get() ?: localId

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
