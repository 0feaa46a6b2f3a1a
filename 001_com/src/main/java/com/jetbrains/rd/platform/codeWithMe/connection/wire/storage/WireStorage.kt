package com.jetbrains.rd.platform.codeWithMe.connection.wire.storage

import com.intellij.codeWithMe.ClientId
import com.jetbrains.rd.util.lifetime.Lifetime

/** The wire of one client's connection, alive while that connection is. */
interface WireEntry {
  fun lifetime(): Lifetime
}

/** The wires of the connected clients, by client id. */
interface WireStorage {
  fun getEntry(clientId: ClientId): WireEntry?
}
