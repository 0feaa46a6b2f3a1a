/*
 * Reads the client id stored in an editor's user data; an editor without one counts as opened for
 * the local client, the host.
 */
package com.jetbrains.rdserver.fileEditors

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager

class BackendFileEditorHost {
  companion object {
    /** The client that [editor] was opened for. */
    fun getClientId(editor: FileEditor): ClientId = editor.getUserData(FileEditorManager.CLIENT_ID_KEY) ?: ClientId.localId
  }
}
