/*
 * Reader mode choices: LIBRARIES, READ_ONLY, or both combined.
 */
package com.jetbrains.rd.ide.model

enum class ReaderMode { LIBRARIES, READ_ONLY, LIBRARIES_AND_READ_ONLY }
