/*
 * Mirrors per-client port forwarding events into the table state of the port forwarding tab. Each
 * callback first drops ports that the tab classifies as non-user TCP ports. It then finds the
 * matching row through findForwardedPortInTable and updates one of that row's properties. Events
 * for ports without a row are ignored, except portAdded, which creates the row and passes the
 * lifetime to the UI data factory.
 */
package com.jetbrains.rdserver.portForwarding.remoteDev.ui

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortListener
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.util.lifetime.Lifetime
import javax.swing.Icon
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingTabState
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardPortUiDataFactory

class SubscribeOnPortChangesListener(private val tab: PortForwardingGatewayTab,
                                     private val state: PortForwardingTabState,
                                     private val lifetime: Lifetime) : PerClientPortListener {

  override fun portAdded(session: ClientAppSession, port: ForwardedPort) {
    if (tab.isNonUserTcpPort(port)) return
    // While the state reports that it is saving, added ports are not inserted, so no rows are
    // created during a save.
    if (state.isSaving) return

    // A port that already matches a row is not added a second time, so repeated add events do not
    // duplicate rows.
    findForwardedPortInTable(port) ?: run {
      state.addForwardedPort(ForwardPortUiDataFactory.createUiDataFromForwardedPort(lifetime, port))
    }
  }

  override fun portRemoved(session: ClientAppSession, port: ForwardedPort) {
    if (tab.isNonUserTcpPort(port)) return

    findForwardedPortInTable(port)?.let(state::removeForwardedPort)
  }

  override fun nameChanged(session: ClientAppSession, port: ForwardedPort, oldName: String?, newName: String?) {
    if (tab.isNonUserTcpPort(port)) return

    // A null new name is stored as an empty string. The description and tooltip callbacks do the
    // same.
    findForwardedPortInTable(port)?.nameProperty?.set(newName ?: "")
  }

  override fun descriptionChanged(session: ClientAppSession, port: ForwardedPort, oldDescription: String?, newDescription: String?) {
    if (tab.isNonUserTcpPort(port)) return

    findForwardedPortInTable(port)?.descriptionProperty?.set(newDescription ?: "")
  }

  override fun iconChanged(session: ClientAppSession, port: ForwardedPort, oldIcon: Icon?, newIcon: Icon?) {
    if (tab.isNonUserTcpPort(port)) return
    // A null icon leaves the current icon unchanged, unlike the text callbacks, which store an
    // empty string.
    if (newIcon == null) return

    findForwardedPortInTable(port)?.statusProperty?.icon?.set(newIcon)
  }

  override fun tooltipChanged(session: ClientAppSession, port: ForwardedPort, oldTooltip: String?, newTooltip: String?) {
    if (tab.isNonUserTcpPort(port)) return

    findForwardedPortInTable(port)?.tooltipProperty?.set(newTooltip ?: "")
  }

  override fun becameReadOnly(session: ClientAppSession, port: ForwardedPort, reason: String?) {
    if (tab.isNonUserTcpPort(port)) return

    findForwardedPortInTable(port)?.isReadOnlyProperty?.set(true)
    // The row is looked up a second time here. The reason becomes the tooltip, or an empty string
    // if it is null.
    findForwardedPortInTable(port)?.tooltipProperty?.set(reason ?: "")
  }

  override fun exposedUrlChanged(session: ClientAppSession, port: ForwardedPort, newUrl: String) {
    if (tab.isNonUserTcpPort(port)) return

    findForwardedPortInTable(port)?.localPortValueProperty?.set(newUrl)
  }

  override fun stateChanged(session: ClientAppSession, port: ForwardedPort, newState: ServerSocketPortState) {
    if (tab.isNonUserTcpPort(port)) return

    findForwardedPortInTable(port)?.updateStateDependentData(newState)
  }

  /**
   * Returns the first row whose stored forwarded port has the same target port number, or whose
   * remote port text parses to that number. For example, a row with remote text "8080" matches a
   * port targeting 8080 even if no forwarded port is stored. Text that is not numeric parses to
   * null, so it never matches this way.
   */
  private fun findForwardedPortInTable(port: ForwardedPort) = state.allForwardedPorts.firstOrNull { forwardedPort ->
    val pair = forwardedPort.forwardedPortProperty.value
    val equalsOnForwardedPort = pair?.targetPortNumber == port.targetPortNumber
    val equalsOnPortNumbers = forwardedPort.remotePortValueProperty.value.toIntOrNull() == port.targetPortNumber
    equalsOnForwardedPort || equalsOnPortNumbers
  }
}
