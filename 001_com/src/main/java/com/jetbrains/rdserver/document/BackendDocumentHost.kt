package com.jetbrains.rdserver.document

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.jetbrains.rd.ide.model.RdDocumentId
import java.util.WeakHashMap

class DocumentSynchronizer(val documentId: RdDocumentId)

/** The documents that one client session shares with its client. */
class BackendDocumentHost(private val session: ClientAppSession) {
  private val synchronizers = WeakHashMap<Document, DocumentSynchronizer>()
  private var nextId = 1

  /** A document has a synchronizer while the client has it open in an editor, with the same id all that time. */
  fun tryGetSynchronizer(document: Document): DocumentSynchronizer? {
    val isOpen = ClientId.withClientId(session.clientId) {
      session.projectSessions.any { projectSession ->
        FileEditorManager.getInstance(projectSession.project).allEditors.any { (it as? TextEditor)?.editor?.document == document }
      }
    }
    synchronized(synchronizers) {
      if (!isOpen) {
        synchronizers.remove(document)
        return null
      }
      return synchronizers.getOrPut(document) { DocumentSynchronizer(RdDocumentId(nextId++)) }
    }
  }

  companion object {
    fun getInstance(session: ClientAppSession): BackendDocumentHost = session.service()
  }
}
