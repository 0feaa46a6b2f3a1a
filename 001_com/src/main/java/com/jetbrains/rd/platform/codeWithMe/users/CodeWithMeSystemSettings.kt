package com.jetbrains.rd.platform.codeWithMe.users

import java.net.URI

/** Where the host finds the lobby that hands out session links. */
data class LobbyUrl(val serverURL: URI, val isEditable: Boolean)

/** The session settings of this machine: the lobby URL, the default unless one is set. */
object CodeWithMeSystemSettings {
  val DEFAULT_LOBBY_URL: URI = URI("https://localhost/lobby")

  @Volatile
  private var lobbyUrl: URI? = null

  fun getLobbyUrl(): LobbyUrl = LobbyUrl(lobbyUrl ?: DEFAULT_LOBBY_URL, true)

  fun setLobbyUrlToPropertiesComponent(url: URI) {
    lobbyUrl = url
  }
}
