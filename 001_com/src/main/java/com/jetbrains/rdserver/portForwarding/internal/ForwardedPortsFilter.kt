package com.jetbrains.rdserver.portForwarding.internal

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort

object ForwardedPortsFilter {
  /** The ports forwarded from [port] of the host. */
  fun filterBackendForwardedPorts(ports: List<ForwardedPort>, port: Int): List<ForwardedPort> =
    ports.filter { !it.configuration.isPerClientReversedForwardedPort && it.targetPortNumber == port }

  /** The ports forwarded from [port] of the client. */
  fun filterFrontendForwardedPorts(ports: List<ForwardedPort>, port: Int): List<ForwardedPort> =
    ports.filter { it.configuration.isPerClientReversedForwardedPort && it.targetPortNumber == port }
}
