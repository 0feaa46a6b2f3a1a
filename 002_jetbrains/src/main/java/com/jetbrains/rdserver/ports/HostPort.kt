package com.jetbrains.rdserver.ports

/** Where the host listens for clients: a fixed port, or one of the host's defaults. */
sealed interface HostPort

data class FixedHostPort(val port: Int) : HostPort

enum class DefaultHostPorts : HostPort { DEFAULT, UNATTENDED_HOST }

object HostPortDefaults {
  val UNATTENDED_HOST: HostPort = DefaultHostPorts.UNATTENDED_HOST
}
