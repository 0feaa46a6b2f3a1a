/*
 * Converts clipboard data between AWT Transferables and the ClipboardContent model, in both
 * directions. Outgoing, it packs text plus a file list, preferring addresses that are already in
 * model form and otherwise tagging local files with this process's side. Incoming, it rebuilds a
 * Transferable holding the text and only the files from the accepted origin. Every read goes
 * through extractTransferDataOfType, which turns absent or unreadable data into null.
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
  // When there is no readable text, the text falls back to an empty string rather than null.
  val text = extractTransferDataOfType<String>(content, DataFlavor.stringFlavor) ?: ""
  val uploadingCandidates = chooseUploadingCandidates(content)
  return ClipboardContent(text, uploadingCandidates, internal)
}

private fun chooseUploadingCandidates(content: Transferable?): List<RemoteFileAddress> {
  val ourFileOrFiles = extractTransferDataOfType<List<RemoteFileAddress>>(content, remoteFileListDataFlavor)
  // Addresses already in model form keep their own origin; an empty list counts as absent and
  // falls through to local files.
  if (ourFileOrFiles != null && ourFileOrFiles.isNotEmpty()) return ourFileOrFiles

  val theirFileOrFiles = extractTransferDataOfType<List<File>>(content, DataFlavor.javaFileListFlavor) ?: emptyList()
  // Each local file is tagged with this process's side; for example, on the remote dev host,
  // /tmp/a.txt becomes an address with origin Host.
  return theirFileOrFiles.map { toRemoteFileAddress(it.absolutePath) }
}

fun toRemoteFileAddress(localFilePath: String): RemoteFileAddress {
  val ownSplitIde = if (AppMode.isRemoteDevHost()) SplitIde.Host else SplitIde.Client
  return RemoteFileAddress(localFilePath, ownSplitIde)
}

/**
 * Falls back to plain text when no remote file comes from the acceptable origin
 */
fun extractClipboardTransferableFromModel(model: ClipboardContent, acceptableOrigin: SplitIde): Transferable {
  val selection = StringSelection(model.text)
  // takeIf turns an empty filtered list into null, so the elvis operator returns the text-only
  // selection.
  val remoteFiles = model.remoteFiles.filter { it.origin == acceptableOrigin }.takeIf { it.isNotEmpty() }
                    ?: return selection
  return CompoundTransferable(
    selection,
    RemoteFileListTransferable(remoteFiles),
  )
}

/**
 * Returns `null` if data of extracting flavor is not present in the `content` or cannot be read as [T]
 */
@RequiresEdt
inline fun <reified T> extractTransferDataOfType(content: Transferable?, flavor: DataFlavor): T? {
  // Null content, an unsupported flavor, a failed `as?` cast and a read exception all yield null.
  if (content == null) return null
  if (!content.isDataFlavorSupported(flavor)) return null
  return try {
    content.getTransferData(flavor) as? T
  }
  catch (ignored: UnsupportedFlavorException) {
    null
  }
  catch (ignored: IOException) {
    null
  }
}
