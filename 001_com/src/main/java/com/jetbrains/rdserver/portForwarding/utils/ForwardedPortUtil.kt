package com.jetbrains.rdserver.portForwarding.utils

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort

object ForwardedPortUtil {
  /** A port that the IDE forwards for itself, which the port-forwarding screen leaves out. */
  fun isNonUserTcpPort(port: ForwardedPort): Boolean = !port.isUserPort
}
