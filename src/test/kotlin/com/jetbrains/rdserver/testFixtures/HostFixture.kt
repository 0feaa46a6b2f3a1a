/*
 * Test helpers that set up the host. A project opens in a fresh temporary directory once the
 * plug-in descriptors are loaded, and remote clients are registered at both application and
 * project level. Files are opened and the selection is read under a given client id, and
 * conditions are polled. connectRemoteClient needs an open project. open and selectedFile act for
 * whichever client id they are given, through ClientId.withClientId.
 */
package com.jetbrains.rdserver.testFixtures

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.plugins.PluginManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.application
import java.nio.file.Files

class TestFile(override val name: String) : VirtualFile()

/** A project opened by the host stand-in with the plug-in's descriptor loaded. */
fun openTestProject(): Project {
  /**
   * loadPlugins returns at once after its first call, so every test can call it safely.
   */
  PluginManager.loadPlugins()
  return ProjectManager.getInstance().loadAndOpenProject(Files.createTempDirectory("project").toString())
}

/** A remote client that connects to the host and opens [project]. */
fun connectRemoteClient(project: Project, id: String): ClientAppSession {
  // Making the ClientProjectSession below also adds it to session.projectSessions, which the
  // tests' activeClients() reads through single().
  val session = ClientAppSession(ClientId(id), ClientKind.REMOTE)
  application.service<ClientSessionsManager>().registerSession(session)
  project.service<ClientSessionsManager>().registerSession(ClientProjectSession(session, project))
  return session
}

fun Project.open(clientId: ClientId, file: VirtualFile): FileEditor =
  ClientId.withClientId(clientId) { FileEditorManager.getInstance(this).openFile(file, true).single() }

fun Project.selectedFile(clientId: ClientId): VirtualFile? = ClientId.withClientId(clientId) { FileEditorManager.getInstance(this).selectedEditor?.file }

fun waitUntil(condition: () -> Boolean) {
  // The five-second deadline starts at the first call. The condition is polled every 20 ms, and
  // check ends the test with an IllegalStateException once the time is up.
  val deadline = System.currentTimeMillis() + 5000
  while (!condition()) {
    check(System.currentTimeMillis() < deadline) { "condition not met in 5 s" }
    Thread.sleep(20)
  }
}
