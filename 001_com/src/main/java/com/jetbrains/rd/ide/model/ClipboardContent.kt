/*
 * Clipboard text plus remote file paths, each marked Host or Client.
 */
package com.jetbrains.rd.ide.model

enum class SplitIde { Host, Client }

data class RemoteFileAddress(val path: String, val origin: SplitIde)

data class ClipboardContent(val text: String, val remoteFiles: List<RemoteFileAddress>, val internal: Boolean)
