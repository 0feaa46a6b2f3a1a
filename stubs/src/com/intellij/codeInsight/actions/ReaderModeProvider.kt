// Stand-in for the IDE platform's reader-mode provider.
package com.intellij.codeInsight.actions

interface ReaderModeProvider {
  enum class ReaderMode { LIBRARIES, READ_ONLY, LIBRARIES_AND_READ_ONLY }
}
