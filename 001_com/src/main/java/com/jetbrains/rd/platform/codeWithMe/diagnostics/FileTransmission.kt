/*
 * Contract for moving files between the sides: send and receive return futures keyed by a request,
 * and fetchFile suspends and may give null.
 */
package com.jetbrains.rd.platform.codeWithMe.diagnostics

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import java.io.File
import java.util.concurrent.CompletableFuture

/**
 * Module-wide logger named after the FileTransmission interface.
 */
internal val LOG: Logger = Logger.getInstance(FileTransmission::class.java)

/** Sends files to the other side and receives files from it. */
interface FileTransmission {
  fun sendFileAsync(file: File, request: FileTransmissionRequest): CompletableFuture<Unit>

  fun receiveFileAsync(request: FileTransmissionRequest): CompletableFuture<File>

  suspend fun fetchFile(remoteFileSystemIndependentPath: String): File?
}
