package com.jetbrains.rdserver.connection

import com.intellij.openapi.components.service
import com.jetbrains.rd.util.lifetime.Lifetime
import java.net.InetAddress

/** The connections of the clients of a host. */
class ClientConnectionManager

/** Listens on one fixed port. */
data class FixedPortProvider(val port: Int)

/** Listens for clients that connect to the host directly. */
interface ClientConnectionListener {
  fun startListening(lifetime: Lifetime, connectionManager: ClientConnectionManager, address: InetAddress?, portProvider: FixedPortProvider,
                     acceptGuests: Boolean, isUnattended: Boolean)

  companion object {
    fun getInstance(): ClientConnectionListener = service()
  }
}
