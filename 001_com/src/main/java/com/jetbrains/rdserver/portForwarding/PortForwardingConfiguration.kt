package com.jetbrains.rdserver.portForwarding

object PortForwardingConfiguration {
  /** The TCP port numbers that can be forwarded. */
  val validPortsRange: IntRange = 1..65535
}
