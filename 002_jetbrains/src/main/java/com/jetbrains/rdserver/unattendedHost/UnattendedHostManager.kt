package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Key
import com.jetbrains.rdserver.connection.ClientConnectionManager
import com.jetbrains.rdserver.ports.FixedHostPort
import com.jetbrains.rdserver.ports.HostPort
import java.net.InetAddress

/** The address that clients connect to directly, with its port. */
data class DirectConnectionDetails(val address: Pair<InetAddress, Int>)

/** Keeps the state of a host that runs without a user: its mode and where clients connect to it. */
class UnattendedHostManager {
  @Volatile
  var isUnattendedMode: Boolean = false
    private set

  @Volatile
  private var details: DirectConnectionDetails? = null

  fun setUnattendedMode(value: Boolean) {
    isUnattendedMode = value
  }

  /** Clients connect to [hostIP], or this machine, on [port]; a default port is the one the system picks (0). */
  fun initUnattendedMode(hostIP: InetAddress?, port: HostPort): DirectConnectionDetails =
    DirectConnectionDetails((hostIP ?: InetAddress.getLoopbackAddress()) to ((port as? FixedHostPort)?.port ?: 0)).also { details = it }

  fun remoteDevDirectLink(): String? = details?.let { "tcp://${it.address.first.hostAddress}:${it.address.second}" }

  fun openProject(path: String): Project = ProjectManager.getInstance().loadAndOpenProject(path)

  val connectionManager: ClientConnectionManager = ClientConnectionManager()

  companion object {

    @JvmField
    val UNATTENDED_HOST_PROJECT_LINK_KEY: Key<String> = Key("UnattendedHostProjectLink")

    val shouldTrustAllProjects: Boolean get() = getInstance().isUnattendedMode

    fun getInstance(): UnattendedHostManager = service()

    /** "true"/"false", or a number that is true unless 0; null otherwise. */
    fun String?.toBooleanWithNumerics(): Boolean? = this?.toBooleanStrictOrNull() ?: this?.toIntOrNull()?.let { it != 0 }

    @JvmName("toBooleanWithNumericsOf")
    fun toBooleanWithNumerics(value: String?): Boolean? = value.toBooleanWithNumerics()
  }
}
