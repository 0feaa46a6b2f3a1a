package com.jetbrains.rdserver.codeInsight

import com.jetbrains.rd.ide.model.MatchCase

/**
 * Result is always 1, 2 or 3, with or without the flag.
 */
internal fun MatchCase.toBackendValue(): Int {
    val value = when (this) {
        MatchCase.NONE -> 1
        MatchCase.ALL -> 2
        MatchCase.FIRST_LETTER -> 3
    }
    // When the flag is set, the values for NONE and ALL are swapped
    if (BackendCtrlClickHost.isFlagSet()) {
        return when (value) {
            1 -> 2
            2 -> 1
            // FIRST_LETTER keeps 3 either way.
            3 -> 3
            else -> value
        }
    }
    return value
}
