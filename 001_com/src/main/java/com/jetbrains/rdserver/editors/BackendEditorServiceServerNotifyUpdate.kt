/*
 * Tells every remote client which document the given client is showing. For each remote session,
 * under that session's ClientId, each project session's active-clients map stores the document's
 * id under the given client's key. If that session has no synchronizer for the document, the entry
 * is removed. Failures are logged per session, so one bad session does not stop the rest.
 */
package com.jetbrains.rdserver.editors

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.editor.Document
import com.intellij.util.application
import com.intellij.util.ui.update.Update
import com.jetbrains.rd.ide.model.cwmActiveClientsModel
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.document.BackendDocumentHost

class BackendEditorServiceServerNotifyUpdate(
    private val clientId: ClientId,
    private val document: Document,
) : Update(clientId) {
    override fun run() {
        for (session in application.service<ClientSessionsManager>().getSessions(ClientKind.REMOTE)) {
            ClientId.withClientId(session.clientId) {
                val logger = Logger.getInstance(ClientSessionsManager::class.java)
                runCatching {
                    // A failed cast is caught by runCatching and logged, skipping only this
                    // session.
                    val appSession = session as ClientAppSession
                    // Publish which document this client is showing, or clear it when the document has no synchronizer
                    for (projectSession in appSession.projectSessions) {
                        val clients = projectSession.protocolModel.cwmActiveClientsModel.activeClients
                        val synchronizer = BackendDocumentHost.getInstance(appSession).tryGetSynchronizer(document)
                        if (synchronizer != null) {
                            // The key is the notifying client's id, not the session's own.
                            clients[clientId.value] = synchronizer.documentId
                        }
                        else {
                            clients.remove(clientId.value)
                        }
                    }
                }.getOrLogException(logger)
            }
        }
    }
}
