package com.jetbrains.rdserver.editors

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.util.ui.update.MergingUpdateQueue

/** The backend editor service of a project: once a client selects a text editor, every remote session learns which document it shows. */
class BackendEditorService : FileEditorManagerListener {
  private val updates = MergingUpdateQueue("BackendEditorService", 100)

  override fun selectionChanged(event: FileEditorManagerEvent) {
    val document = (event.newEditor as? TextEditor)?.editor?.document ?: return
    updates.queue(BackendEditorServiceServerNotifyUpdate(ClientId.current, document))
  }
}
