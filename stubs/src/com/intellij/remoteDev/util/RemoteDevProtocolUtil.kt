// Stand-in for the IDE platform's remote-development links: the connection details as URL parameters.
package com.intellij.remoteDev.util

import java.net.URLEncoder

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
