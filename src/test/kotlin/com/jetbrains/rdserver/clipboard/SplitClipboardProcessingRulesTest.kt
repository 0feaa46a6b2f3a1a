/*
 * Tests the clipboard round trip through wrapClipboardTransferableIntoModel and
 * extractClipboardTransferableFromModel, using Transferables built in the test. The first test
 * checks that text survives in both directions, and that files become remote addresses offered
 * back only to their origin side. The second checks that null content, or content that fails when
 * read, becomes empty text and no files.
 */
package com.jetbrains.rdserver.clipboard

import com.jetbrains.rd.ide.model.SplitIde
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

class SplitClipboardProcessingRulesTest {
  /**
   * Returns the text for the string flavor and the file list for any other flavor.
   */
  private class TextAndFiles(val text: String, val files: List<File>) : Transferable {
    override fun getTransferDataFlavors() = arrayOf(DataFlavor.stringFlavor, DataFlavor.javaFileListFlavor)
    override fun isDataFlavorSupported(flavor: DataFlavor) = flavor in transferDataFlavors
    override fun getTransferData(flavor: DataFlavor): Any = if (flavor == DataFlavor.stringFlavor) text else files
  }

  @Test
  fun `text and files round-trip through the model for the accepted origin only`() {
    val file = File("/tmp/a.txt")
    // With internal set to true, the files are tagged with the Client origin, as the assertions
    // below show.
    val model = wrapClipboardTransferableIntoModel(TextAndFiles("hello", listOf(file)), internal = true)
    assertEquals("hello", model.text)
    assertEquals(listOf(toRemoteFileAddress(file.absolutePath)), model.remoteFiles)
    assertEquals(SplitIde.Client, model.remoteFiles.single().origin)

    val accepted = extractClipboardTransferableFromModel(model, SplitIde.Client)
    assertEquals("hello", accepted.getTransferData(DataFlavor.stringFlavor))
    assertEquals(model.remoteFiles, accepted.getTransferData(remoteFileListDataFlavor))
    // our own file list wins over the platform's when the content is wrapped again
    assertEquals(model, wrapClipboardTransferableIntoModel(accepted, internal = true))

    // Host is not the files' origin, so only the text is offered and the remote file flavor is
    // absent.
    val other = extractClipboardTransferableFromModel(model, SplitIde.Host)
    assertEquals("hello", other.getTransferData(DataFlavor.stringFlavor))
    assertFalse(other.isDataFlavorSupported(remoteFileListDataFlavor))
  }

  @Test
  fun `missing or unreadable content gives empty text and no files`() {
    val unreadable = object : Transferable {
      override fun getTransferDataFlavors() = arrayOf(DataFlavor.stringFlavor, DataFlavor.javaFileListFlavor)
      // Claims every flavor but throws on each read, so wrapping must cope with a failure after
      // the flavor check passes.
      override fun isDataFlavorSupported(flavor: DataFlavor) = true
      override fun getTransferData(flavor: DataFlavor): Any = throw java.io.IOException("gone")
    }
    // Null content and failing content must give the same empty model.
    for (content in listOf(null, unreadable)) {
      val model = wrapClipboardTransferableIntoModel(content, internal = false)
      assertEquals("", model.text)
      assertEquals(emptyList<Any>(), model.remoteFiles)
    }
  }
}
