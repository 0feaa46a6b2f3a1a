package com.jetbrains.rdserver.portForwarding.remoteDev.ui

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rdserver.portForwarding.utils.ForwardedPortUtil

/** The gateway's port-forwarding tab: it leaves out the ports that the IDE forwards for itself. */
interface PortForwardingGatewayTab {
  fun isNonUserTcpPort(port: ForwardedPort): Boolean = ForwardedPortUtil.isNonUserTcpPort(port)
}
