/*
 * Converts reader mode values in both directions between the IDE's ReaderModeProvider enum and the
 * model's ReaderMode enum, pairing each constant with its same-named counterpart.
 */
package com.jetbrains.rd.platform.codeWithMe.daemon.renderedDocs

import com.intellij.codeInsight.actions.ReaderModeProvider
import com.jetbrains.rd.ide.model.ReaderMode

/**
 * Used as an expression, this when must cover every constant, so a new constant in either enum
 * needs a branch here.
 */
fun ReaderModeProvider.ReaderMode.toModel(): ReaderMode = when(this) {
                        ReaderModeProvider.ReaderMode.LIBRARIES -> ReaderMode.LIBRARIES
                  ReaderModeProvider.ReaderMode.READ_ONLY -> ReaderMode.READ_ONLY
                  ReaderModeProvider.ReaderMode.LIBRARIES_AND_READ_ONLY -> ReaderMode.LIBRARIES_AND_READ_ONLY
        }

fun ReaderMode?.fromModel(): ReaderModeProvider.ReaderMode = when(this) {
                        ReaderMode.LIBRARIES -> ReaderModeProvider.ReaderMode.LIBRARIES
                  ReaderMode.READ_ONLY -> ReaderModeProvider.ReaderMode.READ_ONLY
                  ReaderMode.LIBRARIES_AND_READ_ONLY -> ReaderModeProvider.ReaderMode.LIBRARIES_AND_READ_ONLY
                  // A missing model value falls back to the combined libraries-and-read-only mode.
                  null -> ReaderModeProvider.ReaderMode.LIBRARIES_AND_READ_ONLY
        }
