package com.jetbrains.rd.platform.codeWithMe.network.quic

/** A STUN or TURN server: the port falls back to the protocol's standard one. */
data class StunTurnUrl(val protocol: Protocol, val host: String, val port: Int? = null) {
  enum class Protocol(val defaultPort: Int) { STUN(3478), STUNS(5349), TURN(3478), TURNS(5349) }

  val portNotNull: Int get() = port ?: protocol.defaultPort
}
