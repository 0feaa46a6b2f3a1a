// Stand-in for the IDE platform's file helpers.
package com.intellij.openapi.util.io

import java.io.File

object FileUtil {
  /** A new temporary file; a prefix shorter than Java's three characters is padded. */
  @JvmStatic
  fun createTempFile(prefix: String, suffix: String?, deleteOnExit: Boolean): File =
    File.createTempFile(prefix.padEnd(3, '_'), suffix).also { if (deleteOnExit) it.deleteOnExit() }
}

object FileUtilRt {
  @JvmStatic
  fun getNameWithoutExtension(name: String): String = name.substringBeforeLast('.')

  @JvmStatic
  fun getExtension(name: String): String = name.substringAfterLast('.', "")
}
