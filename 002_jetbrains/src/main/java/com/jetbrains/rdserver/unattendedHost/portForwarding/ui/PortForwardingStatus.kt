package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.intellij.icons.AllIcons
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rdserver.SplitBackendBundle
import javax.swing.Icon

/** The columns of the port-forwarding table, in the order they can be shown. */
enum class PortForwardingBackendControlCenterColumns {
  STATUS, NAME, TARGET_PORT_PREFIX_TEXT, TARGET_PORT_VALUE, ARROW_TEXT, COUNTERPART_PORT_PREFIX_TEXT, COUNTERPART_PORT_VALUE
}

/** Where the forwarding of a port stands. */
sealed class PortForwardingStatus {
  data object Success : PortForwardingStatus()

  data object Pending : PortForwardingStatus() {
    val defaultIcon: Icon get() = AllIcons.General.BalloonInformation

    fun getMessage(port: ForwardedPort?): String = SplitBackendBundle.message("port.forwarding.pending", port?.targetPortNumber)
  }

  data class Error(val reason: String?) : PortForwardingStatus()
}

/** A row's forwarding status and the icon that shows it. */
class PortForwardingStatusProperty {
  val status: IProperty<PortForwardingStatus> = Property(PortForwardingStatus.Pending)
  val icon: IProperty<Icon?> = Property(null)
}
