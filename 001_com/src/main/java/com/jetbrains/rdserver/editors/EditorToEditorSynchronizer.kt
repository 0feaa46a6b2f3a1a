/*
 * Records whether a leader-to-follower editor link has been installed, and reports that flag with
 * the lifetime's state as a one-line diagnostic.
 */
package com.jetbrains.rdserver.editors

import com.intellij.openapi.editor.Editor
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive

/** Keeps a follower's editor on its leader's while [lifetime] lives. */
internal class EditorToEditorSynchronizer(private val leadEditor: Editor, private val followEditor: Editor, private val lifetime: Lifetime) {
  /**
   * Volatile, so a dump called on another thread sees the value that install wrote.
   */
  @Volatile
  private var installed = false

  fun install() {
    installed = true
  }

  fun dump(): String = "$leadEditor -> $followEditor, installed: $installed, alive: ${lifetime.isAlive}"
}
