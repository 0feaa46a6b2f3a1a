// Stand-in for the IDE platform's remote-development helpers: the connection details as URL
// parameters, and lifetime actions whose failures are logged.
package com.intellij.remoteDev.util

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.util.lifetime.Lifetime
import java.net.URLEncoder

/** Runs [action] when this lifetime ends, or now when it has; a failure of [action] is logged. */
fun Lifetime.onTerminationOrNowSafe(action: () -> Unit) = onTermination {
  runCatching(action).onFailure { Logger.getInstance(Lifetime::class.java).error("Termination action failed: $it", it) }
}

data class SshLinkConnectionDetails(val idePath: String, val projectPath: String, val host: String?, val port: Int, val user: String?) {
  fun toParams(): Map<String, String> = listOfNotNull(
    "idePath" to idePath, "projectPath" to projectPath, host?.let { "host" to it }, "port" to port.toString(), user?.let { "user" to it },
  ).toMap()
}

object RemoteDevProtocolUtil {
  private fun Map<String, String>.toFragment() = entries.joinToString("&") { (name, value) -> name + "=" + URLEncoder.encode(value, Charsets.UTF_8) }

  fun createHttpUrl(params: Map<String, String>): String = "http://localhost/#" + params.toFragment()

  fun createGatewayUrl(params: Map<String, String>): String = "remote-dev://connect#" + params.toFragment()
}
