/*
 * Clipboard transfer of remote file addresses under one custom flavor, and a combiner that offers
 * the union of several transferables' flavors.
 */
package com.jetbrains.rdserver.clipboard

import com.jetbrains.rd.ide.model.RemoteFileAddress
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException

/**
 * A flavor whose representation class is RemoteFileAddress; the data it yields is a list of them.
 */
val remoteFileListDataFlavor: DataFlavor = DataFlavor(RemoteFileAddress::class.java, null)

class RemoteFileListTransferable(private val remoteFiles: List<RemoteFileAddress>) : Transferable {
  override fun getTransferDataFlavors(): Array<DataFlavor> = arrayOf(remoteFileListDataFlavor)
  override fun isDataFlavorSupported(flavor: DataFlavor): Boolean = flavor == remoteFileListDataFlavor
  override fun getTransferData(flavor: DataFlavor): Any {
    if (!isDataFlavorSupported(flavor)) throw UnsupportedFlavorException(flavor)
    return remoteFiles
  }
}

/** Offers the flavors of all its parts; each flavor's data comes from the first part that supports it. */
class CompoundTransferable(private vararg val parts: Transferable) : Transferable {
  /**
   * distinct drops a flavor that two parts both offer and keeps the order in which flavors are
   * first seen.
   */
  override fun getTransferDataFlavors(): Array<DataFlavor> = parts.flatMap { it.transferDataFlavors.asList() }.distinct().toTypedArray()
  override fun isDataFlavorSupported(flavor: DataFlavor): Boolean = parts.any { it.isDataFlavorSupported(flavor) }
  /**
   * If parts A and B both support a flavor, A's data is returned; if no part does,
   * UnsupportedFlavorException is thrown.
   */
  override fun getTransferData(flavor: DataFlavor): Any =
    (parts.firstOrNull { it.isDataFlavorSupported(flavor) } ?: throw UnsupportedFlavorException(flavor)).getTransferData(flavor)
}
