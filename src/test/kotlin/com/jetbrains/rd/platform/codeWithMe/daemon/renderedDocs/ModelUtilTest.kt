/*
 * Tests the conversion between the platform's ReaderModeProvider.ReaderMode and the model's
 * ReaderMode. Every entry keeps its name when converted to the model and comes back as itself, and
 * a null model value converts to LIBRARIES_AND_READ_ONLY.
 */
package com.jetbrains.rd.platform.codeWithMe.daemon.renderedDocs

import com.intellij.codeInsight.actions.ReaderModeProvider
import com.jetbrains.rd.ide.model.ReaderMode
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ModelUtilTest {
  @Test
  fun `reader modes map by name both ways and a missing one reads as libraries and read-only`() {
    for (mode in ReaderModeProvider.ReaderMode.entries) {
      assertEquals(mode.name, mode.toModel().name)
      assertEquals(mode, mode.toModel().fromModel())
    }
    assertEquals(ReaderModeProvider.ReaderMode.LIBRARIES_AND_READ_ONLY, (null as ReaderMode?).fromModel())
  }
}
