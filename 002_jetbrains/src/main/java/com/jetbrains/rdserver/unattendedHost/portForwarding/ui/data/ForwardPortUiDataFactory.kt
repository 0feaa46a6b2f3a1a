package com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data

import com.intellij.openapi.components.service
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.util.lifetime.Lifetime

/** A row of a port forwarded from the host to the client. */
abstract class ForwardedDirectPortUiData(lifetime: Lifetime, forwardedPort: ForwardedPort? = null) : ForwardedPortUiData(lifetime, forwardedPort)

/** A row of a port forwarded from the client to the host. */
abstract class ForwardedReversePortUiData(lifetime: Lifetime, forwardedPort: ForwardedPort? = null) : ForwardedPortUiData(lifetime, forwardedPort)

/** A row of a port open to the outside world. */
abstract class ForwardedExposedPortUiData(lifetime: Lifetime, forwardedPort: ForwardedPort? = null) : ForwardedPortUiData(lifetime, forwardedPort)

/** Makes the row of the kind that a forwarded port needs. */
interface ForwardPortUiDataFactory {
  fun createUiData(lifetime: Lifetime, port: ForwardedPort): ForwardedPortUiData

  companion object {
    fun createUiDataFromForwardedPort(lifetime: Lifetime, port: ForwardedPort): ForwardedPortUiData =
      service<ForwardPortUiDataFactory>().createUiData(lifetime, port)
  }
}
