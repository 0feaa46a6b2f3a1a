package com.jetbrains.rdserver.vcs

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorNavigatable
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** Opens, for another client, the diff that an editor shows. */
class BackendDiffFileEditorNavigatable private constructor(project: Project, file: VirtualFile) : OpenFileDescriptor(project, file) {
  companion object {
    /** Null when [editor] does not show [file]. */
    fun create(project: Project, file: VirtualFile, editor: FileEditor): FileEditorNavigatable? =
      if (editor.file == file) BackendDiffFileEditorNavigatable(project, file) else null
  }
}
