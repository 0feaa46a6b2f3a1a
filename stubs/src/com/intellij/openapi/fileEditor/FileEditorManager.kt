// Stand-in for the IDE platform's file editors: each client (the host too) has its own open editors
// and selected one in a project; selecting another fires FileEditorManagerListener on the project's
// bus under that client's id, and opening a file fires FileOpenedSyncListener. A diff file gets a
// plain editor, any other file a text editor on its document.
package com.intellij.openapi.fileEditor

import com.intellij.codeWithMe.ClientId
import com.intellij.diff.editor.DiffVirtualFile
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.application
import com.intellij.util.messages.Topic
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap

interface FileEditor {
  val file: VirtualFile?

  fun <T> getUserData(key: Key<T>): T?
}

interface TextEditor : FileEditor {
  val editor: Editor
}

interface FileEditorNavigatable {
  val file: VirtualFile
}

open class OpenFileDescriptor(val project: Project, override val file: VirtualFile) : FileEditorNavigatable

class FileEditorManagerEvent(val manager: FileEditorManager, val oldEditor: FileEditor?, val newEditor: FileEditor?) {
  val newFile: VirtualFile? get() = newEditor?.file
}

/** Hears of the editors made for a file as it opens. */
interface FileOpenedSyncListener {
  fun fileOpenedSync(source: FileEditorManager, file: VirtualFile, editorsWithProviders: List<FileEditorWithProvider>) {}

  companion object {
    @JvmField
    val TOPIC: Topic<FileOpenedSyncListener> = Topic(FileOpenedSyncListener::class.java)
  }
}

interface FileEditorManagerListener {
  fun selectionChanged(event: FileEditorManagerEvent) {}

  companion object {
    @JvmField
    val FILE_EDITOR_MANAGER: Topic<FileEditorManagerListener> = Topic(FileEditorManagerListener::class.java)
  }
}

class FileDocumentManager {
  private val documents = WeakHashMap<VirtualFile, Document>()

  fun getDocument(file: VirtualFile): Document = synchronized(documents) { documents.getOrPut(file) { Document() } }

  fun getFile(document: Document): VirtualFile? = synchronized(documents) { documents.entries.firstOrNull { it.value === document }?.key }

  companion object {
    @JvmStatic
    fun getInstance(): FileDocumentManager = application.service()
  }
}

class FileEditorManager(private val project: Project) {
  private class ClientEditors {
    val open = LinkedHashMap<VirtualFile, FileEditor>()
    var selected: FileEditor? = null
  }

  private open class PlainEditor(override val file: VirtualFile, clientId: ClientId) : UserDataHolderBase(), FileEditor {
    init {
      putUserData(CLIENT_ID_KEY, clientId)
    }
  }

  private class PlainTextEditor(file: VirtualFile, clientId: ClientId) : PlainEditor(file, clientId), TextEditor {
    override val editor: Editor = EditorImpl(FileDocumentManager.getInstance().getDocument(file))
  }

  private val clients = ConcurrentHashMap<ClientId, ClientEditors>()
  private val current: ClientEditors get() = clients.computeIfAbsent(ClientId.current) { ClientEditors() }

  val allEditors: List<FileEditor> get() = current.let { synchronized(it) { it.open.values.toList() } }
  val selectedEditor: FileEditor? get() = current.selected
  val selectedTextEditor: Editor? get() = (selectedEditor as? TextEditor)?.editor

  /** Opens [file] for the current client, or finds its editor, and selects it. */
  fun openFile(file: VirtualFile, focusEditor: Boolean): List<FileEditor> {
    val editors = current
    var opened: FileEditor? = null
    val (old, new) = synchronized(editors) {
      val editor = editors.open.getOrPut(file) {
        (if (file is DiffVirtualFile) PlainEditor(file, ClientId.current) else PlainTextEditor(file, ClientId.current)).also { opened = it }
      }
      (editors.selected to editor).also { editors.selected = editor }
    }
    opened?.let { project.messageBus.syncPublisher(FileOpenedSyncListener.TOPIC).fileOpenedSync(this, file, listOf(FileEditorWithProvider(it, this))) }
    if (old !== new) {
      project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).selectionChanged(FileEditorManagerEvent(this, old, new))
    }
    return listOf(new)
  }

  fun openFileEditor(descriptor: FileEditorNavigatable, focusEditor: Boolean): List<FileEditor> = openFile(descriptor.file, focusEditor)

  companion object {
    /** The client that an editor was opened for. */
    @JvmField
    val CLIENT_ID_KEY: Key<ClientId> = Key("FileEditor.ClientId")

    @JvmStatic
    fun getInstance(project: Project): FileEditorManager = project.service()
  }
}
