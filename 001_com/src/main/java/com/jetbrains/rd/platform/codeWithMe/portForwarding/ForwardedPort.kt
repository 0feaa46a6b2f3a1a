package com.jetbrains.rd.platform.codeWithMe.portForwarding

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import javax.swing.Icon

/** How a port is forwarded. */
sealed class PortConfiguration {
  /** From the host to a client, or, reversed, from a client to the host. */
  data class PerClientTcpForwarding(val isReversed: Boolean) : PortConfiguration()

  /** Open to the outside world at [exposedUrl]. */
  data class UrlExposure(val exposedUrl: String) : PortConfiguration()
}

@JvmName("isExposedPortConfiguration")
fun PortConfiguration.isExposedPort(): Boolean = this is PortConfiguration.UrlExposure

fun isExposedPort(configuration: PortConfiguration): Boolean = configuration.isExposedPort()

val PortConfiguration.isPerClientReversedForwardedPort: Boolean get() = (this as? PortConfiguration.PerClientTcpForwarding)?.isReversed == true

/** How a forwarded port is shown. */
class PortPresentation {
  var name: String? = null
  var description: String? = null
  var icon: Icon? = null
  var tooltip: String? = null
}

/** A forwarded port: [targetPortNumber] is the port it forwards to; [isUserPort] tells one that a user asked for from the IDE's own. */
class ForwardedPort(val targetPortNumber: Int, val configuration: PortConfiguration, val isUserPort: Boolean = true) {
  val presentation: PortPresentation = PortPresentation()
}

/** Hears what happens to the ports forwarded for a client session. */
interface PerClientPortListener {
  fun portAdded(session: ClientAppSession, port: ForwardedPort)

  fun portRemoved(session: ClientAppSession, port: ForwardedPort)

  fun nameChanged(session: ClientAppSession, port: ForwardedPort, oldName: String?, newName: String?)

  fun descriptionChanged(session: ClientAppSession, port: ForwardedPort, oldDescription: String?, newDescription: String?)

  fun iconChanged(session: ClientAppSession, port: ForwardedPort, oldIcon: Icon?, newIcon: Icon?)

  fun tooltipChanged(session: ClientAppSession, port: ForwardedPort, oldTooltip: String?, newTooltip: String?)

  fun becameReadOnly(session: ClientAppSession, port: ForwardedPort, reason: String?)

  fun exposedUrlChanged(session: ClientAppSession, port: ForwardedPort, newUrl: String)

  fun stateChanged(session: ClientAppSession, port: ForwardedPort, newState: ServerSocketPortState)
}

/** The ports forwarded for one client session. */
interface PerClientPortForwardingManager {
  val ports: List<ForwardedPort>

  companion object {
    fun getInstance(session: ClientAppSession): PerClientPortForwardingManager = session.service()
  }
}
