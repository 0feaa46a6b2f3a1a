/*
 * Shows a warning header on tool windows whose backend mode is unsupported, but only while the
 * project has followers. A message-bus listener handles tool windows as they are shown, and a
 * followers-list handler adds or removes the header across all registered tool windows when the
 * list becomes non-empty or empty. Dismissing the header stores true under KEY on the tool
 * window's decorator, which stops it from returning. When the session becomes disabled, every flag
 * is cleared so the header can appear again later. The companion object unpacks a small string
 * table that supplies the message keys and the name of KEY.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.intellij.toolWindow.InternalDecoratorImpl
import com.intellij.ui.ClientProperty
import com.intellij.ui.EditorNotificationPanel
import com.intellij.util.ui.JBUI
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.platform.codeWithMe.users.UserManager
import com.intellij.openapi.rd.util.getLifetime
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IViewableList
import com.jetbrains.rd.util.reactive.whenFalse
import com.jetbrains.rdserver.CodeWithMePluginBundle

class BackendToolwindowUnsupportedNotificationTracker(val project: Project) {

  init {
    val connection = project.messageBus.connect()
    // The `!!` makes construction throw if the project has no session for the local client, so
    // that session must exist before this tracker is built.
    val session = ClientSessionsManager.getProjectSession(project, ClientId.localId)!!

    connection.subscribe(ToolWindowManagerListener.TOPIC, object : ToolWindowManagerListener {
      override fun toolWindowShown(toolWindow: ToolWindow) {
        // This covers tool windows shown after the followers appeared, which the followers
        // handler's one-time pass may have missed.
        if (!hasFollowers()) {
          return
        }

        val backendToolWindowMode = BackendToolWindowModeProvider.getBackendToolWindowMode(toolWindow.id, session)
        if (backendToolWindowMode.isUnsupported) {
          toolWindow.addNotification()
        }
      }
    })

    // Both subscriptions use the project lifetime, so they end with the project. The message-bus
    // connection is made without a disposable.
    UserManager.getInstance(project).followers.advise(project.getLifetime(), FollowersChangeHandler(session))
    UserManager.getInstance(project).sessionEnabled.whenFalse(project.getLifetime(), SessionEnabledHandler())
  }

  /**
   * Runs on every change event of the followers list, but only reacts to the transitions between
   * empty and non-empty. It ignores the event's contents.
   */
  private inner class FollowersChangeHandler(private val session: ClientProjectSession) : (IViewableList.Event<RdUserModel>) -> Unit {

    /**
     * Belongs to this handler only. It stops repeated events from walking all tool windows again,
     * for example when a second follower joins while one is already following.
     */
    private var isShown = false

    override fun invoke(event: IViewableList.Event<RdUserModel>) {
      if (hasFollowers()) {
        if (isShown) {
          return
        }
        isShown = true
        val toolWindowManager = ToolWindowManager.getInstance(project)
        for (toolWindowId in toolWindowManager.toolWindowIds) {
          val toolWindow = toolWindowManager.getToolWindow(toolWindowId) ?: continue
          val backendToolWindowMode = BackendToolWindowModeProvider.getBackendToolWindowMode(toolWindowId, session)
          if (backendToolWindowMode.isUnsupported) {
            toolWindow.addNotification()
          }
        }
      }
      else {
        // Removal goes through every tool window, whatever its mode, because removeNotification
        // only clears headers that are this tracker's own panel.
        if (!isShown) {
          return
        }
        isShown = false
        val toolWindowManager = ToolWindowManager.getInstance(project)
        for (toolWindowId in toolWindowManager.toolWindowIds) {
          val toolWindow = toolWindowManager.getToolWindow(toolWindowId) ?: continue
          toolWindow.removeNotification()
        }
      }
    }
  }

  /**
   * Called when sessionEnabled turns false. It clears every dismissal flag so that a later session
   * shows the warnings again. Tool windows without created content or without an
   * InternalDecoratorImpl are skipped.
   */
  private inner class SessionEnabledHandler : (Lifetime) -> Unit {
    override fun invoke(lifetime: Lifetime) {
      val toolWindowManager = ToolWindowManager.getInstance(project)
      for (toolWindowId in toolWindowManager.toolWindowIds) {
        val toolWindow = toolWindowManager.getToolWindow(toolWindowId) ?: continue
        toolWindow.contentManagerIfCreated ?: continue
        val internalDecorator = (toolWindow as? ToolWindowEx)?.decorator as? InternalDecoratorImpl ?: continue
        ClientProperty.remove(internalDecorator, KEY)
      }
    }
  }

  private fun hasFollowers(): Boolean {
    return UserManager.getInstance(project).followers.isNotEmpty()
  }

  /**
   * Does nothing until the tool window's content exists, or if its decorator is of another type.
   * It also returns if the user dismissed the panel (KEY is true), or if some other header
   * component is already installed, so another component is never replaced.
   */
  private fun ToolWindow.addNotification() {
    contentManagerIfCreated ?: return
    val internalDecorator = (this as? ToolWindowEx)?.decorator as? InternalDecoratorImpl ?: return
    if (ClientProperty.get(internalDecorator, KEY) == true) {
      return
    }

    var headerComponent = internalDecorator.headerComponent
    if (headerComponent == null) {
      headerComponent = MyNotification().apply {
        text = CodeWithMePluginBundle.message(decryptString(-1539810360 - 16758, -1539810360 - 7236, 30272469311542L.toInt()))
        toolTipText = CodeWithMePluginBundle.message(decryptString(-1539810360 - 16757, -1539810360 - 23232, 30272469311542L.toInt()))
        // The close action clears the header only when it still holds a panel of this type, so a
        // component installed later is left alone. Setting KEY makes later calls to
        // addNotification return early until SessionEnabledHandler removes it.
        setCloseAction {
          if (internalDecorator.headerComponent !is MyNotification) {
            return@setCloseAction
          }

          ClientProperty.put(internalDecorator, KEY, true)
          internalDecorator.headerComponent = null
        }
      }
      internalDecorator.headerComponent = headerComponent
    }
  }

  private fun ToolWindow.removeNotification() {
    contentManagerIfCreated ?: return
    val internalDecorator = (this as? ToolWindowEx)?.decorator as? InternalDecoratorImpl ?: return
    val headerComponent = internalDecorator.headerComponent
    // Leaves KEY untouched, so a dismissal outlives followers leaving and rejoining within the
    // same session.
    if (headerComponent !is MyNotification) {
      return
    }
    internalDecorator.headerComponent = null
  }

  /**
   * This subclass is used as a type marker: the add, close and remove paths use `is
   * MyNotification` to tell this panel apart from other header components.
   */
  private class MyNotification : EditorNotificationPanel(JBUI.CurrentTheme.Validator.warningBackgroundColor())

  companion object {
    // XOR masks applied per character position while unpacking the string table
    private val STRING_MASKS = intArrayOf(125, 69, 68, 100, 22, 38, 100)

    // Key offsets chosen by the first character of a packed string
    private val KEY_OFFSETS = intArrayOf(
      221, 19, 114, 128, 191, 252, 250, 111, 242, 104,
      29, 27, 79, 50, 154, 205, 202, 212, 132, 240,
      160, 92, 147, 100, 90, 230, 158, 185, 87, 255,
      165, 235, 180, 64, 204, 69, 99, 28, 166, 138,
      38, 16, 175, 127, 171, 47, 177, 206, 115, 183,
      219, 8, 130, 126, 155, 61, 187, 124, 26, 97,
      34, 84, 22, 195, 199, 176, 197, 168, 11, 122,
      146, 91, 196, 148, 70, 248, 101, 143, 213, 102,
      35, 2, 17, 162, 67, 134, 46, 161, 116, 74,
      59, 66, 152, 198, 172, 108, 140, 5, 21, 229,
      32, 201, 231, 33, 247, 237, 10, 77, 182, 125,
      95, 25, 254, 6, 112, 133, 85, 31, 145, 233,
      141, 75, 210, 18, 109, 214, 24, 88, 178, 144,
      14, 225, 215, 121, 135, 236, 249, 181, 203, 209,
      42, 0, 251, 49, 207, 63, 194, 94, 58, 149,
      169, 192, 37, 81, 190, 228, 68, 107, 170, 120,
      118, 244, 159, 96, 193, 232, 52, 55, 224, 20,
      4, 211, 54, 173, 45, 7, 76, 41, 56, 44,
      238, 57, 12, 98, 43, 137, 156, 89, 105, 117,
      1, 93, 40, 222, 113, 142, 167, 239, 82, 119,
      227, 3, 36, 151, 200, 65, 208, 103, 60, 184,
      72, 9, 164, 220, 123, 186, 131, 218, 216, 136,
      245, 48, 110, 83, 234, 217, 15, 174, 13, 253,
      188, 241, 150, 86, 62, 243, 39, 23, 246, 189,
      73, 153, 139, 30, 129, 163, 78, 106, 223, 71,
      179, 226, 53, 80, 157, 51
    )

    /**
     * Both arrays have one slot per string. encryptedStrings holds the unpacked entries, and
     * decryptedStrings is filled lazily on first use by decryptString.
     */
    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>

    /**
     * Client-property key for the dismissed flag. Its name comes from the string table, so it can
     * only be created after both arrays are assigned.
     */
    val KEY: Key<Boolean>

    init {
      val strings = arrayOfNulls<String>(7)
      var count = 0
      // each packed blob holds length-prefixed chunks; the first chunk's length is fixed
      for ((blob, firstLength, blobKey) in listOf(Triple("", 7, 55), Triple("", 30, 6))) {
        // Starting at -1 lets the increment at the top of the loop step past the length character
        // that comes before every chunk except the first.
        var offset = -1
        var length = firstLength
        while (true) {
          offset++
          val chars = blob.substring(offset, offset + length).toCharArray()
          var i = 0
          do {
            // Each character is XORed with the blob's key combined with a mask chosen by its
            // position modulo 7.
            chars[i] = (chars[i].code xor (blobKey xor STRING_MASKS[i % 7])).toChar()
            i++
          } while (i < chars.size)
          strings[count++] = String(chars).intern()
          offset += length
          if (offset >= blob.length) {
            break
          }
          // The character right after a chunk gives the length of the next chunk.
          length = blob[offset].code
        }
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(7)
      KEY = Key.create(decryptString(-508606906, -508620835, 47000335744037L.toInt()))
    }

    // Decodes and caches an entry of the string table; slot and key stream come from the arguments
    private fun decryptString(slotSeed: Int, keySeed: Int, key: Int): String {
      // The low 16 bits of the combined arguments select the table slot. Arguments that give a
      // slot outside the seven entries throw an index exception.
      val slot = (slotSeed xor key xor 0xffffba66.toInt()) and 0xffff
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        // The low byte of the stored string's first character picks the shift subtracted from both
        // starting keys.
        val shift = KEY_OFFSETS[chars[0].code and 0xff]
        val mixed = keySeed xor key
        // The subtraction wraps into 0..255. For example, a low byte of 10 with a shift of 20
        // gives -10, which becomes 246.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // After each character, its key is rotated right by 3 within 8 bits and then XORed
            // with the decoded character. Each output therefore depends on every earlier character
            // at the same parity, so decoding must run in order from the start.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // The decoded string is cached, so repeated calls for the same slot return the same
        // interned instance without decoding again.
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }
  }
}
