package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import java.net.InetAddress
import org.apache.commons.cli.HelpFormatter
import org.apache.commons.cli.Options

/** An option's value, with the error met while working it out. */
data class OptionWithError(val value: String?, val error: String? = null)

/** The host's port (-p) and the address it listens on (-l). */
fun buildNoLobbyStarterCliOptions(): Options = Options().addOption("p", true, null).addOption("l", true, null)

fun printHelpAndExitWithError(message: String, options: Options): CliResult {
  System.err.println(message)
  HelpFormatter().printHelp("remote-dev-server", options)
  return CliResult(1, message)
}

fun prettyPrintLinks(remoteDevLink: String, httpUrl: String?, gatewayUrl: String?, errors: List<String>) {
  listOfNotNull(remoteDevLink, httpUrl, gatewayUrl).forEach(::println)
  errors.forEach(System.err::println)
}

val sshHostAddress: String get() = InetAddress.getLocalHost().hostName

val userName: String get() = System.getProperty("user.name")

/** Checks where the IDE is installed; every path is accepted here. */
object CustomInstallPathHelper {
  fun checkPath() {}
}

/** Hands the host's forwarded ports to a restarted host; there is no snapshot when the host starts afresh. */
object UnattendedHostRemoteControlHandler {
  fun forwardedPortsSnapshot(): List<Int>? = null
}
