/*
 * Mirrors the selection of a diff tab to whoever follows the selecting client. For each remote
 * session it checks whether that session's client follows the editor's owner, or whether the
 * selecting client is itself being followed by the host. It then opens the same diff through
 * FileEditorManager under the client id of whoever should see it. Each session runs under its own
 * client id, and any exception is logged so that the remaining sessions are still handled.
 */
package com.jetbrains.rdserver.vcs

import com.intellij.codeWithMe.ClientId
import com.intellij.diff.editor.DiffVirtualFile
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.runAndLogException
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.FileEditorNavigatable
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.diffViewersModel
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.fileEditors.BackendFileEditorHost
import com.jetbrains.rdserver.followMe.FollowMeManager

class BackendDiffFileEditorManagerListener(private val project: Project) : FileEditorManagerListener {
  override fun selectionChanged(event: FileEditorManagerEvent) {
    val file = event.newFile
    // Selections of non-diff files are ignored.
    if (file !is DiffVirtualFile) return

    // Assumes a selected diff file always comes with an editor; a null here throws.
    val editor = event.newEditor!!
    val selfClientId = BackendFileEditorHost.getClientId(editor)

    // Only remote sessions are visited, so the host case fires only when a remote client made the
    // selection.
    for (session in project.service<ClientSessionsManager>().getSessions(ClientKind.REMOTE)) {
      ClientId.withClientId(session.clientId) {
        logger<ClientSessionsManager>().runAndLogException {
          val clientId = session.clientId
          val viewersModel = session.protocolModel.diffViewersModel

          // another client follows the one that selected the diff: open it for that client too
          if (selfClientId != clientId && FollowMeManager.getInstance(project).isFollowing(clientId, selfClientId)) {
            // If no navigatable can be built from the editor, a plain descriptor for the file is
            // used instead.
            val originalDescriptor: FileEditorNavigatable =
              BackendDiffFileEditorNavigatable.create(project, file, editor) ?: OpenFileDescriptor(project, file)
            ClientId.withClientId(clientId) {
              FileEditorManager.getInstance(project).openFileEditor(originalDescriptor, true)
            }
          }
          // the host follows the client that selected the diff: open it on the host
          if (selfClientId == clientId && FollowMeManager.getInstance(project).isHostFollowingClient(clientId)) {
            val originalDescriptor: FileEditorNavigatable =
              BackendDiffFileEditorNavigatable.create(project, file, editor) ?: OpenFileDescriptor(project, file)
            // The local client id routes the open to the host's own editors.
            ClientId.withClientId(ClientId.localId) {
              FileEditorManager.getInstance(project).openFileEditor(originalDescriptor, true)
            }
          }
        }
      }
    }
  }
}
