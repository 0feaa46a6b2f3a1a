/*
 * Converts clipboard Transferables to and from the ClipboardContent model shared between the split
 * IDE sides. Outgoing, it keeps the string text and picks file candidates, preferring a remote
 * file list flavor and otherwise tagging local files with the current side. Incoming, it rebuilds
 * text plus only the remote files from the accepted origin.
 */
package com.jetbrains.rdserver.clipboard

import com.intellij.idea.AppMode
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.jetbrains.rd.ide.model.ClipboardContent
import com.jetbrains.rd.ide.model.RemoteFileAddress
import com.jetbrains.rd.ide.model.SplitIde

import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException
import java.io.File
import java.io.IOException

fun wrapClipboardTransferableIntoModel(content: Transferable?, internal: Boolean): ClipboardContent {
  // Missing or unreadable text becomes an empty string, never null.
  val text = content
    .extractTransferDataOfType<String>(DataFlavor.stringFlavor)
    .orEmpty()
  return ClipboardContent(text, chooseUploadingCandidates(content), internal)
}

private fun chooseUploadingCandidates(content: Transferable?): List<RemoteFileAddress> {
  val remoteFileAddresses = content
    .extractTransferDataOfType<List<RemoteFileAddress>>(getRemoteFileListDataFlavor())
  // A non-empty remote list wins; an empty or absent one falls through to local files.
  if (!remoteFileAddresses.isNullOrEmpty()) {
    return remoteFileAddresses
  }
  return content
    .extractTransferDataOfType<List<File>>(DataFlavor.javaFileListFlavor).orEmpty()
    .map { toRemoteFileAddress(it.absolutePath) }
}

fun toRemoteFileAddress(localFilePath: String): RemoteFileAddress {
  val containerIde = if (AppMode.isRemoteDevHost()) SplitIde.Host else SplitIde.Client
  return RemoteFileAddress(localFilePath, containerIde)
}

fun extractClipboardTransferableFromModel(
  model: ClipboardContent,
  acceptableOrigin: SplitIde,
): Transferable {
  val stringFlavorPart = StringSelection(model.text)

  // Files from other origins are dropped; if none remain, only plain text is offered.
  val acceptedRemoteFiles = model.remoteFiles.filter { it.origin == acceptableOrigin }
  if (acceptedRemoteFiles.isEmpty()) {
    return stringFlavorPart
  }

  return CompoundTransferable(
    arrayOf(stringFlavorPart, RemoteFileListTransferable(acceptedRemoteFiles))
  )
}

@RequiresEdt
inline fun <reified T> Transferable?.extractTransferDataOfType(flavor: DataFlavor): T? {
  return try {
    // Yields null for null content, an unsupported flavor, read failures or a non-T result; for
    // lists only the List type itself is checked.
    this?.takeIf { it.isDataFlavorSupported(flavor) }?.getTransferData(flavor) as? T
  }
  catch (e: UnsupportedFlavorException) {
    null
  }
  catch (e: IOException) {
    null
  }
}
