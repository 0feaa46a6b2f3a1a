// Stand-in for the IDE platform's in-memory files.
package com.intellij.testFramework

import com.intellij.openapi.vfs.VirtualFile

open class LightVirtualFile(override val name: String) : VirtualFile()
