/*
 * Reads a client session's ProtocolModel from that session's service container.
 */
package com.jetbrains.rdserver.core

import com.intellij.openapi.client.ClientSession
import com.intellij.openapi.components.service
import com.jetbrains.rd.ide.model.ProtocolModel

val ClientSession.protocolModel: ProtocolModel get() = service()
