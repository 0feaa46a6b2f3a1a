// Stand-in for the IDE platform's diff files: a diff shown in an editor tab.
package com.intellij.diff.editor

import com.intellij.openapi.vfs.VirtualFile

abstract class DiffVirtualFile(override val name: String) : VirtualFile()
