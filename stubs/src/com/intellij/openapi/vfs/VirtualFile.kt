// Stand-in for the IDE platform's virtual files.
package com.intellij.openapi.vfs

abstract class VirtualFile {
  abstract val name: String

  override fun toString(): String = "${javaClass.simpleName}($name)"
}
