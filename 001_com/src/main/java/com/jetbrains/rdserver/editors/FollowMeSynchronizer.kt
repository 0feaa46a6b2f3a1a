/*
 * Keeps a follower client's editor (`who`) in step with a leader client's editor (`whom`) in one
 * project. Events arrive through `selectionChanged` and `openedSyncListener`. When one of them
 * fires under the leader's client id, `syncFollower` opens the same file for the follower and
 * pairs the two editors with an `EditorToEditorSynchronizer`, held in a map keyed by the leader
 * editor until their joint lifetime ends. If the follower itself moves to a file other than the
 * leader's selection, and no full sync is set between them, the follower is unregistered from
 * `FollowMeManager`. Log and dump text comes from a string table that the companion decodes
 * lazily.
 */
package com.jetbrains.rdserver.editors

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.FileOpenedSyncListener
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createLifetime
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile
import com.intellij.util.application
import com.jetbrains.rd.ide.document.isLocalFile
import com.jetbrains.rd.util.SwitchLogger
import com.jetbrains.rd.util.getLogger
import com.jetbrains.rd.util.info
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.intersect
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rdserver.document.BackendDocumentHost
import com.jetbrains.rdserver.followMe.FollowMeManager

internal class FollowMeSynchronizer(
  private val lifetime: Lifetime,
  private val who: ClientId,
  private val whom: ClientId,
  private val project: Project,
) : FileEditorManagerListener {
  /**
   * One synchronizer per leader editor, which keeps a leader editor from being paired twice;
   * entries leave the map when their lifetime terminates.
   */
  private val synchronizedEditors = HashMap<Editor, EditorToEditorSynchronizer>()
  /**
   * The logger name joins two table strings with `who` and `whom`, so each leader/follower pair
   * logs under its own name.
   */
  private val logger: SwitchLogger = getLogger(
    decodeString(-1377357467, 1377344157, 54534577120881L.toInt()) + who +
    decodeString(-1377357468, 1377352307, 54534577120881L.toInt()) + whom)

  val openedSyncListener: FileOpenedSyncListener = object : FileOpenedSyncListener {
    override fun fileOpenedSync(source: FileEditorManager, file: VirtualFile, editorsWithProviders: List<FileEditorWithProvider>) {
      // Takes the editor showing the opened file itself; it stays null if no editor in the list
      // shows that file.
      val fileEditor = editorsWithProviders.find { (fileEditor, _) -> fileEditor.file == file }?.fileEditor

      // The break check comes before the leader check because it only acts when the follower is
      // the one opening a file.
      if (followerBreaksFollowing(fileEditor)) return
      if (ClientId.current != whom) return

      val editor = (fileEditor as? TextEditor)?.editor as? EditorImpl ?: return
      syncFollower(editor)
    }
  }

  init {
    // Syncs at once with the leader's current selection, so the follower does not wait for the
    // next event; nothing happens if the leader has no text editor selected.
    val editor = ClientId.withClientId(whom) { FileEditorManager.getInstance(project).selectedTextEditor as? EditorImpl }
    if (editor != null) {
      syncFollower(editor)
    }
  }

  /**
   * The file is opened under the follower's id, and its first editor is used only if it is an
   * `EditorImpl` text editor. `openFile` runs before the `containsKey` check, so an already paired
   * leader editor still brings its file forward for the follower without creating a second
   * synchronizer.
   */
  private fun syncFollower(leadEditor: EditorImpl) {
    val followEditor = ClientId.withClientId(who) {
      val file = FileDocumentManager.getInstance().getFile(leadEditor.document) ?: return@withClientId null
      if (shouldIgnore(file, leadEditor)) return@withClientId null

      val editors = FileEditorManager.getInstance(project).openFile(file, true)
      (editors.firstOrNull() as? TextEditor)?.editor as? EditorImpl
    }
    if (synchronizedEditors.containsKey(leadEditor) || followEditor == null) return

    // The joint lifetime ends when the outer lifetime ends or when either editor is disposed,
    // whichever comes first.
    var lifetime = lifetime.intersect(leadEditor.disposable.createLifetime())
    lifetime = lifetime.intersect(followEditor.disposable.createLifetime())

    val synchronizer = EditorToEditorSynchronizer(leadEditor, followEditor, lifetime)
    synchronizer.install()
    synchronizedEditors[leadEditor] = synchronizer

    // Removing the entry on termination lets a later event for the same leader editor build a
    // fresh pairing.
    lifetime.onTerminationIfAlive {
      synchronizedEditors.remove(leadEditor)
    }
  }

  /**
   * Runs under the follower's id, so the session asked is the follower's. In-memory files are
   * always ignored, and under the local id nothing else is. Otherwise the file is ignored only
   * when its document synchronizer reports a non-local document id; a missing synchronizer or id
   * means the file is followed.
   */
  private fun shouldIgnore(leadFile: VirtualFile, leadEditor: EditorImpl): Boolean {
    if (leadFile is LightVirtualFile) {
      // in-memory files are not followed
      return true
    }

    if (ClientId.isCurrentlyUnderLocalId) return false

    val host = BackendDocumentHost.getInstance(ClientSessionsUtil.getCurrentSession(application))
    val isLocalFile = host.tryGetSynchronizer(leadEditor.document)?.documentId?.isLocalFile() ?: return false

    return !isLocalFile
  }

  /**
   * The break check also sees non-text editors; only text editors selected under the leader's id
   * are synced.
   */
  override fun selectionChanged(event: FileEditorManagerEvent) {
    if (followerBreaksFollowing(event.newEditor)) return
    val editor = (event.newEditor as? TextEditor)?.editor as? EditorImpl ?: return
    if (ClientId.current != whom) return

    syncFollower(editor)
  }

  /**
   * Acts only for the follower's own events and returns true after unregistering it. With full
   * sync, or when the follower's new file matches the leader's selected file (including both being
   * null), following continues. Example: the leader shows A and the follower selects B, so the
   * follower is unregistered and callers skip syncing.
   */
  private fun followerBreaksFollowing(fileEditor: FileEditor?): Boolean {
    if (ClientId.current != who) return false

    if (FollowMeManager.getInstance(project).isFullSyncBetween(who, whom)) return false

    val whomSelectedEditor = ClientId.withClientId(whom) { FileEditorManager.getInstance(project).selectedEditor }
    if (whomSelectedEditor?.file == fileEditor?.file) return false

    logger.info {
      decodeString(-2103453817, 2103469148, 12509048209543L.toInt()) + fileEditor +
      decodeString(-2103453818, -2103453317, 12509048209543L.toInt()) + whomSelectedEditor
    }
    logger.info {
      decodeString(-2103453819, -2103469506, 12509048209543L.toInt()) + who +
      decodeString(-2103453820, -2103471124, 12509048209543L.toInt()) + whom
    }
    FollowMeManager.getInstance(project).unregisterFollower(who)
    return true
  }

  /**
   * Header, both client ids and whether the outer lifetime is alive, then one block per live
   * synchronizer.
   */
  fun dump(): String {
    val builder = StringBuilder()
    builder.appendLine(decodeString(-1112417334, -1112427214, 50402553629902L.toInt()))
    builder.appendLine(decodeString(-1112417335, -1112418484, 50402553629902L.toInt()) + who)
    builder.appendLine(decodeString(-1112417338, 1112422765, 50402553629902L.toInt()) + whom)
    builder.appendLine(decodeString(-1112417337, 1112438017, 50402553629902L.toInt()) + lifetime.isAlive)
    builder.appendLine(decodeString(-1112417340, 1112419939, 50402553629902L.toInt()))
    for ((_, synchronizer) in synchronizedEditors) {
      builder.appendLine(synchronizer.dump())
    }
    return builder.toString()
  }

  companion object {
    // per-position keys used when unpacking the packed string data
    private val UNPACK_KEYS = intArrayOf(83, 40, 19, 114, 111, 30, 47)

    // start keys for decoding an entry, chosen by its first character
    private val DECODE_KEYS = intArrayOf(
      11, 180, 217, 125, 66, 221, 35, 166, 22, 118,
      197, 36, 12, 71, 24, 6, 136, 170, 0, 220,
      145, 97, 25, 203, 206, 210, 235, 212, 2, 227,
      17, 233, 68, 27, 239, 168, 33, 167, 213, 121,
      18, 137, 200, 103, 155, 15, 236, 129, 43, 158,
      86, 119, 188, 37, 140, 23, 79, 131, 122, 223,
      226, 251, 85, 46, 222, 80, 117, 254, 100, 65,
      225, 154, 177, 95, 183, 242, 202, 61, 67, 42,
      69, 247, 109, 116, 1, 141, 16, 57, 159, 53,
      255, 191, 171, 29, 149, 182, 3, 173, 134, 120,
      104, 26, 54, 165, 90, 152, 108, 99, 192, 96,
      153, 195, 70, 124, 190, 34, 102, 44, 138, 150,
      219, 32, 106, 224, 10, 132, 184, 186, 13, 115,
      209, 58, 89, 114, 176, 49, 52, 83, 45, 238,
      241, 64, 252, 216, 143, 4, 205, 160, 232, 31,
      194, 20, 73, 91, 39, 92, 139, 93, 148, 126,
      107, 218, 172, 237, 245, 19, 101, 21, 193, 59,
      40, 249, 133, 75, 110, 76, 207, 146, 157, 196,
      82, 248, 215, 181, 98, 253, 230, 112, 55, 81,
      7, 161, 130, 84, 111, 185, 175, 48, 47, 178,
      63, 144, 8, 211, 243, 198, 87, 142, 162, 77,
      250, 147, 105, 135, 127, 94, 51, 163, 30, 228,
      60, 74, 50, 201, 246, 113, 72, 128, 199, 28,
      88, 156, 189, 123, 231, 208, 9, 56, 179, 229,
      14, 164, 174, 240, 151, 214, 234, 41, 78, 244,
      5, 169, 204, 187, 38, 62,
    )

    /**
     * Filled once in `init`; `decodedStrings` has the same 28 slots and caches results by index.
     */
    private val encodedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    /**
     * The first call fills from slot 0 and returns the next free slot, where the second call
     * continues.
     */
    init {
      val strings = arrayOfNulls<String>(28)
      val count = unpackStrings("", 8, 59, strings, 0)
      unpackStrings("", 28, 51, strings, count)
      encodedStrings = strings
      decodedStrings = arrayOfNulls(28)
    }

    // Splits length-prefixed segments out of the packed data (the first length is given) and unmasks each of them
    private fun unpackStrings(packed: String, firstLength: Int, seed: Int, target: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength
      var offset = 0
      while (true) {
        val chars = packed.substring(offset, offset + length).toCharArray()
        var index = 0
        do {
          // Each char is xored with the seed xored with a per-position key that repeats every 7
          // chars; with seed 59, position 0 uses 59 xor 83 = 104.
          chars[index] = (chars[index].code xor (seed xor UNPACK_KEYS[index % 7])).toChar()
          index++
        } while (index < chars.size)
        target[count++] = String(chars).intern()
        offset += length
        // After each segment, the next char gives the following segment's length; unpacking stops
        // at the end of the packed data.
        if (offset >= packed.length) return count
        length = packed[offset].code
        offset++
      }
    }

    // Decodes an entry of the string table on first use and caches the result
    private fun decodeString(id: Int, key: Int, seed: Int): String {
      // The id, seed and constant are xored, and only the low 16 bits form the table index.
      val index = (id xor seed xor 0xffffd710.toInt()) and 0xffff
      decodedStrings[index]?.let { return it }

      val chars = encodedStrings[index]!!.toCharArray()
      val start = DECODE_KEYS[chars[0].code and 0xff]
      val mixed = key xor seed
      // Low byte of key xor seed minus the start key, wrapped into 0..255; for example, 10 − 30 =
      // −20 becomes 236.
      var evenKey = (mixed and 0xff) - start
      if (evenKey < 0) {
        evenKey += 256
      }
      // The odd-position key is derived the same way from the second byte.
      var oddKey = ((mixed and 0xffff) ushr 8) - start
      if (oddKey < 0) {
        oddKey += 256
      }
      // Even and odd positions use separate running keys. After each char, its key is rotated
      // right by 3 within 8 bits (1 becomes 32) and xored with the decoded char, so every char
      // depends on the earlier ones of the same parity.
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        } else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      decodedStrings[index] = decoded
      return decoded
    }
  }
}
