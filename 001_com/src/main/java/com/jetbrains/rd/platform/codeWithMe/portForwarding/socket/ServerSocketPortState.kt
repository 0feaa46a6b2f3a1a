package com.jetbrains.rd.platform.codeWithMe.portForwarding.socket

/** Whether the socket that listens for a forwarded port has its port. */
sealed class ServerSocketPortState {
  data class Assigned(val port: Int) : ServerSocketPortState()

  data class FailedToAssign(val reason: String?) : ServerSocketPortState()

  data object NotAssigned : ServerSocketPortState()
}
