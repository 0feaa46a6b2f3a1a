package com.jetbrains.thinclient.connect

import com.jetbrains.thinclient.connect.result.ConnectionOutcome
import java.net.URI
import java.util.concurrent.ConcurrentHashMap

data class ConnectionRequest(val uri: URI)

class SessionTokenCallback(val token: String)

/** What [ConnectionFactory] finds for a link. */
sealed interface ConnectorResult

interface ProjectConnector : ConnectorResult {
  suspend fun connect(userName: String, request: ConnectionRequest): ConnectionOutcome
}

interface ConnectionStrategy : ConnectorResult {
  suspend fun findOrOpenProject(userName: String): ConnectionOutcome
}

data class ConnectionError(val reason: String?) : ConnectionOutcome(Status.FAILED, reason), ConnectorResult

class ConnectionSuccess : ConnectorResult {
  fun toOutcome(): ConnectionOutcome = ConnectionOutcome(ConnectionOutcome.Status.CONNECTED, null)
}

/** No connector is built into this client: every link gives an error. */
object ConnectionFactory {
  fun getProjectConnector(uri: URI): ConnectorResult = ConnectionError("No connector for $uri")
}

/** Keeps the session token callbacks, by server URL. */
object ClientHelper {
  private val callbacks = ConcurrentHashMap<String, SessionTokenCallback>()

  fun setSessionTokenCallback(serverUrl: String, callback: SessionTokenCallback) {
    callbacks[serverUrl] = callback
  }
}

/** Keeps the server URL that the client connects to. */
object ClientRegistry {
  @Volatile
  private var serverUrl: String? = null

  fun setServerUrl(url: String) {
    serverUrl = url
  }

  fun update() {}
}
