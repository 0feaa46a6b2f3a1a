// Stand-in for the IDE platform's editor implementation: an editor on a document, disposed with its disposable.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Disposer

class EditorImpl(override val document: Document) : Editor {
  val disposable: Disposable = Disposer.newDisposable()
}
