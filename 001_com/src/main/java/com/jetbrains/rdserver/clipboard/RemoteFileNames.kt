package com.jetbrains.rdserver.clipboard

private val unsafeFileNameCharacters = Regex("[\\\\/:*?\"<>|\\p{Cntrl}]")

/** A part of a file name that came from the other side, safe to use here: path separators, reserved and control characters become '_'. */
fun String.sanitiseRemoteFileNameSegment(): String = replace(unsafeFileNameCharacters, "_")
