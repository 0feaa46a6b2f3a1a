/*
 * Checks that the active-clients map in each remote session, keyed by client id value, points a
 * client at the document it shows only in sessions that hold that document too. Two clients open
 * the same test project. Both open shared.txt, then alice switches to a file only she opened, and
 * the test waits for each session's map to follow. The helpers read a session's map through its
 * one project session's protocol model, and get a file's document id from the backend document
 * host's synchronizer for that file's document.
 */
package com.jetbrains.rdserver.editors

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.cwmActiveClientsModel
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.document.BackendDocumentHost
import com.jetbrains.rdserver.testFixtures.TestFile
import com.jetbrains.rdserver.testFixtures.connectRemoteClient
import com.jetbrains.rdserver.testFixtures.open
import com.jetbrains.rdserver.testFixtures.openTestProject
import com.jetbrains.rdserver.testFixtures.waitUntil
import org.junit.jupiter.api.Test

class BackendEditorServiceServerNotifyUpdateTest {
  /**
   * single() throws unless the session has exactly one project session, which connectRemoteClient
   * gives it.
   */
  private fun ClientAppSession.activeClients() = projectSessions.single().protocolModel.cwmActiveClientsModel.activeClients

  private fun ClientAppSession.documentId(file: VirtualFile) =
    BackendDocumentHost.getInstance(this).tryGetSynchronizer(FileDocumentManager.getInstance().getDocument(file))?.documentId

  @Test
  fun `each remote session learns the document a client shows, while it has that document too`() {
    val project = openTestProject()
    val alice = connectRemoteClient(project, "alice")
    val bob = connectRemoteClient(project, "bob")
    val shared = TestFile("shared.txt")
    val alicesOwn = TestFile("alice.txt")

    project.open(bob.clientId, shared)
    project.open(alice.clientId, shared)
    // Bob opens shared.txt first, so both sessions hold it when alice selects it. Each entry is
    // polled rather than checked once, since it may lag behind the open call.
    waitUntil { listOf(alice, bob).all { it.activeClients()["alice"] == it.documentId(shared) } }

    project.open(alice.clientId, alicesOwn)
    // Only alice has alice.txt open, so bob's map must drop her entry rather than point at a
    // document he does not have.
    waitUntil { alice.activeClients()["alice"] == alice.documentId(alicesOwn) && "alice" !in bob.activeClients() }
    // bob's own entry stays where he is
    waitUntil { bob.activeClients()["bob"] == bob.documentId(shared) }
  }
}
