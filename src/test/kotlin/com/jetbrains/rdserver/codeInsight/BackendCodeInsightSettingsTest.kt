/*
 * Tests MatchCase.toBackendValue in entry order. With BackendCtrlClickHost.flag off, the entries
 * give 1, 2, 3. With it on, the first two values swap to give 2, 1, 3, and the third stays 3. The
 * flag is shared state, so the finally block resets it to false even when an assertion fails.
 */
package com.jetbrains.rdserver.codeInsight

import com.jetbrains.rd.ide.model.MatchCase
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class BackendCodeInsightSettingsTest {
  @Test
  fun `match case maps to backend values, NONE and ALL swapped while the flag is set`() {
    try {
      BackendCtrlClickHost.flag = false
      assertEquals(listOf(1, 2, 3), MatchCase.entries.map { it.toBackendValue() })
      BackendCtrlClickHost.flag = true
      assertEquals(listOf(2, 1, 3), MatchCase.entries.map { it.toBackendValue() })
    }
    finally {
      BackendCtrlClickHost.flag = false
    }
  }
}
