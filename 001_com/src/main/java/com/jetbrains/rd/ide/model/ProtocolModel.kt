package com.jetbrains.rd.ide.model

import java.util.concurrent.ConcurrentHashMap

/** The models that a client session shares with its client. */
class ProtocolModel {
  internal val activeClients = CwmActiveClientsModel()
  internal val diffViewers = DiffViewersModel()
}

data class RdDocumentId(val id: Int)

/** Which document each client shows, by client id. */
class CwmActiveClientsModel {
  val activeClients: MutableMap<String, RdDocumentId> = ConcurrentHashMap()
}

class DiffViewersModel

val ProtocolModel.cwmActiveClientsModel: CwmActiveClientsModel get() = activeClients

val ProtocolModel.diffViewersModel: DiffViewersModel get() = diffViewers
