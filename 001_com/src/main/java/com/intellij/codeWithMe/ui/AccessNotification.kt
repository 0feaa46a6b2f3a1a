/*
 * Asks the local user whether an incoming remote user may connect, and reports the answer through
 * a CompletableFuture that each public entry point returns at once while the UI work runs later on
 * the event thread. showNewAccessNotification drives an accept dialog kept per client id in
 * currentlyVisibleDialogs, so a newer request for the same id closes the older dialog.
 * showStrictAccessNotification shows a confirmation dialog and falls back to a balloon with two
 * links when neither button was chosen. Futures complete with the user's choice, or false when a
 * lifetime ends. Log and message-key texts come from a string table that init fills and
 * decryptString decodes lazily and caches.
 */
package com.intellij.codeWithMe.ui

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.currentClientIdString
import com.intellij.notification.Notification
import com.intellij.notification.NotificationListener
import com.intellij.notification.impl.NotificationsManagerImpl
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.text.HtmlBuilder
import com.intellij.openapi.wm.WindowManager
import com.intellij.remoteDev.tests.isDistributedTestMode
import com.intellij.ui.BalloonLayoutData
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.ConnectionToken
import com.jetbrains.rd.platform.codeWithMe.CodeWithMePlatformBundle
import com.jetbrains.rd.platform.codeWithMe.CommonNotifications
import com.jetbrains.rd.platform.codeWithMe.connection.wire.storage.WireStorage
import com.jetbrains.rd.platform.codeWithMe.ui.AcceptUserDialogService
import com.jetbrains.rd.platform.codeWithMe.ui.CWMBaseAcceptUserDialog
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.HashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import javax.swing.event.HyperlinkEvent
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.TestOnly

/**
 * [CWMBaseAcceptUserDialog] and balloon notifications asking whether an incoming user may connect.
 */
object AccessNotification {
  // XOR masks applied by position while unpacking the packed string table
  private val SEGMENT_MASKS = intArrayOf(22, 6, 50, 13, 34, 52, 11)

  // indexed by the low byte of the first character of an encrypted string
  private val SHIFT_TABLE = intArrayOf(
    201, 145, 121, 30, 146, 213, 172, 152, 175, 95,
    70, 210, 206, 127, 216, 217, 62, 232, 86, 214,
    160, 240, 129, 169, 168, 186, 3, 200, 76, 35,
    58, 64, 101, 184, 7, 5, 74, 130, 148, 13,
    204, 156, 161, 134, 103, 2, 235, 116, 118, 23,
    29, 165, 123, 137, 245, 174, 199, 8, 34, 16,
    202, 88, 100, 37, 147, 197, 236, 31, 17, 110,
    50, 97, 157, 22, 71, 149, 251, 180, 42, 69,
    4, 151, 25, 193, 89, 122, 212, 57, 131, 41,
    249, 111, 12, 106, 219, 150, 40, 48, 163, 124,
    59, 28, 91, 190, 209, 18, 196, 132, 15, 51,
    231, 227, 140, 198, 19, 47, 60, 242, 221, 177,
    138, 46, 113, 55, 250, 192, 102, 155, 107, 87,
    6, 239, 84, 247, 179, 248, 117, 139, 128, 90,
    26, 187, 38, 234, 238, 135, 65, 166, 9, 77,
    229, 33, 188, 98, 80, 158, 115, 49, 154, 170,
    93, 112, 254, 233, 78, 173, 73, 153, 230, 226,
    67, 54, 205, 220, 96, 176, 252, 159, 45, 194,
    228, 108, 24, 136, 133, 75, 203, 61, 144, 143,
    14, 222, 56, 63, 181, 195, 119, 52, 109, 167,
    191, 189, 246, 104, 10, 85, 142, 114, 126, 20,
    43, 99, 243, 182, 39, 211, 223, 27, 66, 21,
    11, 82, 141, 81, 207, 185, 164, 36, 1, 244,
    105, 215, 120, 53, 72, 237, 44, 171, 125, 255,
    0, 225, 162, 68, 83, 241, 32, 183, 224, 178,
    208, 92, 94, 218, 253, 79
  )

  /**
   * Both arrays are indexed by the same slot: init fills encryptedStrings, and decryptString
   * stores each decoded result in decryptedStrings so each slot is decoded at most once.
   */
  private val encryptedStrings: Array<String?> = arrayOfNulls(45)
  private val decryptedStrings: Array<String?> = arrayOfNulls(45)

  /**
   * Must run before any decryptString call; the second call starts at the count returned by the
   * first, so the two tables fill consecutive slots without overwriting each other.
   */
  init {
    val count = unpackStrings("", 7, 34, 0)
    unpackStrings("", 26, 35, count)
  }

  private val LOG = logger<AccessNotification>()

  /**
   * Holds at most one dialog per client id; a plain HashMap with no locking.
   */
  private val currentlyVisibleDialogs = HashMap<ClientId, CWMBaseAcceptUserDialog>()

  /**
   * Shows a dialog asking whether the incoming user can connect; the returned future completes with the decision.
   *
   * [dialogFactory] creates the dialog. A dialog already shown for the same [clientId] is removed first.
   */
  fun showNewAccessNotification(project: Project, lifetime: Lifetime, userName: String, clientId: ClientId, fingerprint: String,
                                token: ConnectionToken?,
                                wireStorage: WireStorage?,
                                dialogFactory: () -> CWMBaseAcceptUserDialog = { AcceptUserDialogService.getInstance().createAcceptUserDialog(project, userName, clientId) }): CompletableFuture<Boolean> {
    // Returned before any dialog exists, so callers must wait on it rather than expect a value on
    // return.
    val future = CompletableFuture<Boolean>()
    application.invokeLater {
      // toInt keeps the low 32 bits of the literal; the seed is combined with each slot code and
      // key code in decryptString.
      val seed = 84118455264008L.toInt()
      val currentDialogOrNull = getDialogOrNull(clientId)
      val dialog =
        if (currentDialogOrNull == null) dialogFactory()
        else {
          // removeDialog closes the older dialog (deferred if it is showing) before the
          // replacement is created.
          removeDialog(clientId)
          dialogFactory()
        }
      dialog.setFingerprintString(fingerprint)
      dialog.setToken(token)
      // If the wire-storage entry's lifetime ends first, the answer is false; complete on an
      // already completed future has no effect, so a later user choice is ignored.
      wireStorage?.getEntry(clientId)?.lifetime()?.onTermination {
        future.complete(false)
        ApplicationManager.getApplication().invokeLater {
          removeDialog(clientId)
        }
      }
      if (isDistributedTestMode(application)) {
        // without a separate local client the connection is approved automatically
        if (ClientId.defaultLocalId == ClientId.localId) {
          LOG.warn(decryptString(1520771603, 1520788478, seed) + userName)
          future.complete(true)
          return@invokeLater
        }
        // A non-modal dialog lets show() return without waiting for the user.
        dialog.isModal = false
      }
      // Registered before show so a concurrent request or lifetime end can find and close it.
      addDialog(clientId, dialog)
      dialog.show()
      // A CancellationException is passed on as an exceptional completion; any other outcome
      // completes with the dialog's value, and the map entry is dropped in every case.
      dialog.result
        .whenComplete { value: Boolean?, error: Throwable? ->
          if (error is CancellationException) {
            future.completeExceptionally(error)
          }
          else {
            future.complete(value)
          }

          removeDialog(clientId)
        }
      // Ending the caller's lifetime answers false at once, then closes and unregisters the dialog
      // on the event thread.
      lifetime.onTermination {
        future.complete(false)
        ApplicationManager.getApplication().invokeLater {
          dialog.close(DialogWrapper.CANCEL_EXIT_CODE)
          removeDialog(clientId)
        }
      }
    }
    return future
  }

  /**
   * Shows a confirmation dialog; if it is closed with an exit code other than accept or decline,
   * a balloon with allow and decline links is shown instead.
   */
  fun showStrictAccessNotification(project: Project, lifetime: Lifetime, message: @Nls String, userName: String): CompletableFuture<Boolean> {
    val accepted = CompletableFuture<Boolean>()
    // Captured on the calling thread because the invokeLater block runs without it; completions
    // below are wrapped in it again.
    val currentClientId = ClientId.currentOrNull

    application.invokeLater {
      val seed = 66985850357931L.toInt()
      val localId = ClientId.localId
      val sessionsManager = ClientId.cachedService
      val exitCode: Int
      // Without a sessions manager the dialog is shown directly, with no client id switching.
      if (sessionsManager == null) {
        val dialog = ConfirmationWithCheckboxDialog(message,
                                                    CodeWithMePlatformBundle.message(decryptString(1540409742, -1540418981, seed)),
                                                    arrayOf(
                                                      CodeWithMePlatformBundle.message(decryptString(1540409737, 1540407466, seed)),
                                                      CodeWithMePlatformBundle.message(decryptString(1540409736, 1540423067, seed))),
                                                    CodeWithMePlatformBundle.message(decryptString(1540409739, -1540423135, seed), userName),
                                                    false, 1, 0,
                                                    Messages.getWarningIcon(), null)
        dialog.show()
        exitCode = dialog.exitCode
      }
      else {
        // the dialog is shown in the context of the local client id
        val clientIdString = if (sessionsManager.isValid(localId)) {
          if (ClientId.isFakeLocalId(localId)) ClientId.localId.value else localId.value
        }
        else {
          val clientIdLogger = ClientId.clientIdLogger
          if (clientIdLogger.isTraceEnabled) {
            clientIdLogger.trace(decryptString(1540409738, 1540409957, seed) + localId +
                                 decryptString(1540409733, -1540392072, seed) + Throwable().fillInStackTrace())
          }
          null
        }
        // Saved and restored in finally so an exception from the dialog cannot leave the thread
        // with the swapped client id.
        val previousClientIdString = currentClientIdString
        try {
          currentClientIdString = clientIdString
          val dialog = ConfirmationWithCheckboxDialog(message,
                                                      CodeWithMePlatformBundle.message(decryptString(1540409732, -1540392851, seed)),
                                                      arrayOf(
                                                        CodeWithMePlatformBundle.message(decryptString(1540409737, 1540407466, seed)),
                                                        CodeWithMePlatformBundle.message(decryptString(1540409735, -1540391555, seed))),
                                                      CodeWithMePlatformBundle.message(decryptString(1540409734, -1540404808, seed), userName),
                                                      false, 1, 0,
                                                      Messages.getWarningIcon(), null)
          dialog.show()
          exitCode = dialog.exitCode
        }
        finally {
          currentClientIdString = previousClientIdString
        }
      }

      ClientId.withClientId(currentClientId) {
        // Messages.OK means accept and exit code 1 means decline; any other exit code leaves the
        // question open and hands it to the balloon, which completes the same future later.
        when (exitCode) {
          Messages.OK -> {
            accepted.complete(true)
          }
          1 -> {
            accepted.complete(false)
          }
          else -> {
            showBalloon(message, currentClientId, accepted, project, lifetime)
          }
        }
      }
    }

    return accepted
  }

  /**
   * The balloon carries two links; clicking either expires the notification and completes the
   * future with whether the first link was chosen, under the requesting client id.
   */
  private fun showBalloon(message: @Nls String, clientId: ClientId?, accepted: CompletableFuture<Boolean>, project: Project, lifetime: Lifetime) {
    val seed = 33977489077351L.toInt()
    val htmlMessage = HtmlBuilder()
      .append(message)
      .br()
      .appendLink(decryptString(2798955, 2788588, seed), CodeWithMePlatformBundle.message(decryptString(2798954, 2805677, seed)))
      .appendLink(decryptString(2798957, 2816077, seed), CodeWithMePlatformBundle.message(decryptString(2798956, 2810052, seed)))
      .toString()

    val notification = CommonNotifications.createNotification(
      CommonNotifications.DisplayId.ACCEPT_DECLINE.value,
      CodeWithMePlatformBundle.message(decryptString(2798958, 2808125, seed)),
      htmlMessage
    )
    notification.setListener(object : NotificationListener.Adapter() {
      override fun hyperlinkActivated(notification: Notification, event: HyperlinkEvent) {
        notification.expire()
        ClientId.withClientId(clientId) {
          // the first link allows the connection
          accepted.complete(event.description == decryptString(2798955, 2788588, seed))
        }
      }
    }).setImportant(false)

    // The balloon is created under the local client id; getIdeFrame and balloonLayout are asserted
    // non-null, so a project without a frame throws here.
    ClientId.withClientId(ClientId.localId) {
      val ideFrame = WindowManager.getInstance().getIdeFrame(project)!!
      val balloon = NotificationsManagerImpl.createBalloon(ideFrame, notification, true, false,
                                                            BalloonLayoutData.fullContent(), lifetime.createNestedDisposable())
      ideFrame.balloonLayout!!.add(balloon)
      lifetime.onTermination {
        balloon.hide()
      }
    }
  }

  @TestOnly
  fun getCurrentlyVisibleDialogs(): HashMap<ClientId, CWMBaseAcceptUserDialog> {
    // Returns the live map, so tests observe additions and removals as they happen.
    return currentlyVisibleDialogs
  }

  private fun getDialogOrNull(clientId: ClientId): CWMBaseAcceptUserDialog? {
    return currentlyVisibleDialogs[clientId]
  }

  private fun addDialog(clientId: ClientId, dialog: CWMBaseAcceptUserDialog) {
    // Replacing an entry goes through removeDialog so the previous dialog is closed, not just
    // forgotten.
    val currentDialogOrNull = getDialogOrNull(clientId)
    if (currentDialogOrNull != null) {
      removeDialog(clientId)
    }
    currentlyVisibleDialogs[clientId] = dialog
  }

  internal fun removeDialog(clientId: ClientId) {
    val seed = 61319980316815L.toInt()
    // Logs every removal request, including ones for ids with no registered dialog.
    LOG.info(decryptString(732232093, 732230999, seed) + clientId + decryptString(732232092, 732228483, seed))

    val dialog = currentlyVisibleDialogs[clientId]
    // Nothing registered: the remove call has no entry to drop and the method returns.
    if (dialog == null) {
      currentlyVisibleDialogs.remove(clientId)
      return
    }
    if (dialog.isShowing) {
      // Closing is deferred to the event thread; the map entry is removed immediately below,
      // before the close runs.
      ApplicationManager.getApplication().invokeLater {
        dialog.close(DialogWrapper.CANCEL_EXIT_CODE)
      }
    }
    currentlyVisibleDialogs.remove(clientId)
  }

  // Splits a packed string into segments; each segment is followed by a character holding the next segment's length.
  private fun unpackStrings(packed: String, firstLength: Int, key: Int, start: Int): Int {
    // Each segment's characters are XORed with key xor SEGMENT_MASKS[i % 7], so the mask repeats
    // every seven characters: character 9 uses SEGMENT_MASKS[2]. The character after a segment
    // gives the next segment's length and is skipped; the loop stops once the offset reaches the
    // packed string's end, and the next free slot is returned.
    var count = start
    var segmentLength = firstLength
    var offset = 0
    while (true) {
      val chars = packed.substring(offset, offset + segmentLength).toCharArray()
      for (i in chars.indices) {
        chars[i] = (chars[i].code xor (key xor SEGMENT_MASKS[i % 7])).toChar()
      }
      encryptedStrings[count++] = String(chars).intern()
      offset += segmentLength
      if (offset >= packed.length) break
      segmentLength = packed[offset].code
      offset++
    }
    return count
  }

  private fun decryptString(slotCode: Int, keyCode: Int, seed: Int): String {
    // The slot is the low 16 bits of slotCode xor seed xor 0x106; a cached result returns at once,
    // and an unfilled slot fails the non-null assertion below.
    val slot = (slotCode xor seed xor 0x106) and 0xffff
    decryptedStrings[slot]?.let { return it }
    val chars = encryptedStrings[slot]!!.toCharArray()
    // Both stream keys are reduced by a shift chosen from the low byte of the string's first
    // character.
    val shift = SHIFT_TABLE[chars[0].code and 0xff]
    val mixed = keyCode xor seed
    // The low byte of keyCode xor seed seeds even positions and the second byte seeds odd ones; a
    // negative result wraps into 0..255, so a byte of 5 with shift 20 gives 241.
    var evenKey = (mixed and 0xff) - shift
    if (evenKey < 0) {
      evenKey += 256
    }
    var oddKey = ((mixed and 0xffff) ushr 8) - shift
    if (oddKey < 0) {
      oddKey += 256
    }
    // Each key is rotated right by three bits within a byte and XORed with the character it just
    // decoded, so every character depends on all earlier ones of the same parity: a key of 1
    // rotates to 32.
    for (i in chars.indices) {
      if (i % 2 == 0) {
        chars[i] = (chars[i].code xor evenKey).toChar()
        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
      }
      else {
        chars[i] = (chars[i].code xor oddKey).toChar()
        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
      }
    }
    // Interning plus caching makes repeated lookups of a slot return the same instance.
    val decrypted = String(chars).intern()
    decryptedStrings[slot] = decrypted
    return decrypted
  }
}
