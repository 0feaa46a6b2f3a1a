/*
 * Mirrors per-client port-forwarding events into the port forwarding tab's UI state. Each listener
 * callback ignores ports that ForwardedPortUtil classes as non-user TCP ports. It then looks up
 * the matching UI row in one of the state's three port lists and updates that row's reactive
 * properties. New rows are created only when no matching row exists and the state is not saving.
 * The companion object decodes and caches the message texts used for logging.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortListener
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rdserver.portForwarding.utils.ForwardedPortUtil
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardPortUiDataFactory
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedPortUiData

import javax.swing.Icon

internal class PortForwardingTabStateUpdater(
  private val lifetime: Lifetime,
  private val state: PortForwardingTabState
) : PerClientPortListener {
  /**
   * The list searched depends on the port configuration. Per-client reversed ports use
   * reverseForwardPorts, exposed ports use exposedPorts, and all others use directForwardPorts. A
   * row matches when its attached forwarded port or its parsed remote port text has the same
   * target port number. Only the first match is returned. For example, a row whose remote text is
   * "8080" matches target 8080 even if forwardedPortProperty is null, while non-numeric text never
   * matches through that branch.
   */
  private fun findForwardedPortUiDataForPort(port: ForwardedPort): ForwardedPortUiData? {
    val reverseForwarded = port.configuration.isPerClientReversedForwardedPort
    val portsToSearch = when {
      !reverseForwarded -> if (isExposedPort(port.configuration)) {
        state.exposedPorts
      } else {
        state.directForwardPorts
      }
      else -> state.reverseForwardPorts
    }

    val portUiData: ForwardedPortUiData? = portsToSearch.firstOrNull {
      it.forwardedPortProperty.value?.targetPortNumber == port.targetPortNumber ||
      it.remotePortValueProperty.value.toIntOrNull() == port.targetPortNumber
    }

    // Logs the matched row's name and forwarded port; both are logged as null when nothing
    // matched.
    logger.info(decryptString(-453371130 + 7998, 453371130 - 4604, 8447747319123L.toInt()) + portUiData?.name
                + decryptString(-453371130 + 7999, -453371130 + 24016, 8447747319123L.toInt())
                + portUiData?.forwardedPortProperty?.value)
    return portUiData
  }

  /**
   * Events are dropped while the state is saving. They are also dropped when a row already
   * matches, so a repeated add never creates a second row for the same target port. The new row is
   * bound to this updater's lifetime.
   */
  override fun portAdded(session: ClientAppSession, port: ForwardedPort) {
    if (!ForwardedPortUtil.isNonUserTcpPort(port)) {
      if (state.isSaving) return

      val existingPort: ForwardedPortUiData? = findForwardedPortUiDataForPort(port)
      if (existingPort != null) return
      val portUiData = ForwardPortUiDataFactory.createUiDataFromForwardedPort(lifetime, port)

      state.addForwardedPort(portUiData)
    }
  }

  /**
   * When no row matches, the removal is only logged and the state is left unchanged.
   */
  override fun portRemoved(session: ClientAppSession, port: ForwardedPort) {
    if (!ForwardedPortUtil.isNonUserTcpPort(port)) {
      val affectedPort = findForwardedPortUiDataForPort(port)
      if (affectedPort != null) {
        state.removeForwardedPort(affectedPort)
      }
      else {
        logger.info(decryptString(-352185090 - 53809, 352185090 + 58560, 134801491303894L.toInt()))
      }
    }
  }

  /**
   * A null new name is stored as an empty string. Nothing changes if the row has no name property.
   */
  override fun nameChanged(session: ClientAppSession, port: ForwardedPort, oldName: String?, newName: String?) {
    if (!ForwardedPortUtil.isNonUserTcpPort(port)) {
      val existingPort: ForwardedPortUiData = findForwardedPortUiDataForPort(port) ?: return
      existingPort.nameProperty?.set(newName ?: "")
    }
  }

  override fun descriptionChanged(session: ClientAppSession, port: ForwardedPort, oldDescription: String?, newDescription: String?) {
    if (!ForwardedPortUtil.isNonUserTcpPort(port)) {
      val portUiData: ForwardedPortUiData = findForwardedPortUiDataForPort(port) ?: return
      portUiData.descriptionProperty?.set(newDescription ?: "")
    }
  }

  /**
   * A null new icon returns before any lookup, so this callback never clears an icon. It also
   * stops when the row, its status property or that status's icon property is missing.
   */
  override fun iconChanged(session: ClientAppSession, port: ForwardedPort, oldIcon: Icon?, newIcon: Icon?) {
    if (!ForwardedPortUtil.isNonUserTcpPort(port)) {
      val newIconValue = newIcon ?: return
      val existingPort: ForwardedPortUiData = findForwardedPortUiDataForPort(port) ?: return
      val iconProperty: IProperty<Icon?> = existingPort.statusProperty?.icon ?: return
      iconProperty.set(newIconValue)
    }
  }

  /**
   * A null tooltip is stored as an empty string, and rows without a tooltip property are left
   * unchanged.
   */
  override fun tooltipChanged(session: ClientAppSession, port: ForwardedPort, oldTooltip: String?, newTooltip: String?) {
    if (!ForwardedPortUtil.isNonUserTcpPort(port)) {
      val portUiData: ForwardedPortUiData = findForwardedPortUiDataForPort(port) ?: return
      portUiData.tooltipProperty?.set(newTooltip ?: "")
    }
  }

  /**
   * Marks the row read-only and replaces its tooltip with the given reason, or an empty string
   * when the reason is null. An unmatched port is only logged.
   */
  override fun becameReadOnly(session: ClientAppSession, port: ForwardedPort, reason: String?) {
    if (!ForwardedPortUtil.isNonUserTcpPort(port)) {
      val portUiData: ForwardedPortUiData? = findForwardedPortUiDataForPort(port)
      if (portUiData == null) {
        logger.info(decryptString(1667210400 + 31053, -1667210400 - 36766, 99644908522231L.toInt()))
        return
      }
      portUiData.isReadOnlyProperty.set(true)
      portUiData.tooltipProperty?.set(reason ?: "")
    }
  }

  /**
   * The new URL is written into the row's local port value property, not into a separate URL
   * field.
   */
  override fun exposedUrlChanged(session: ClientAppSession, port: ForwardedPort, newUrl: String) {
    if (!ForwardedPortUtil.isNonUserTcpPort(port)) {
      val existingPort: ForwardedPortUiData = findForwardedPortUiDataForPort(port) ?: return
      existingPort.localPortValueProperty?.set(newUrl)
    }
  }

  /**
   * Updates of state-dependent fields are left to the row's own updateStateDependentData.
   */
  override fun stateChanged(session: ClientAppSession, port: ForwardedPort, newState: ServerSocketPortState) {
    if (!ForwardedPortUtil.isNonUserTcpPort(port)) {
      val existingPort = findForwardedPortUiDataForPort(port) ?: return
      existingPort.updateStateDependentData(newState)
    }
  }

  companion object {
    // Per-position masks applied while decoding the encoded string segments
    private val SEGMENT_MASKS = intArrayOf(8, 99, 20, 89, 39, 38, 5)

    // Key offsets selected by the low byte of an encoded string's first character
    private val KEY_TABLE = intArrayOf(
      163, 89, 240, 111, 72, 35, 218, 109, 231, 183,
      164, 173, 229, 70, 175, 71, 190, 104, 162, 121,
      78, 73, 3, 122, 79, 228, 26, 101, 209, 148,
      128, 126, 124, 172, 145, 56, 0, 155, 194, 34,
      253, 94, 39, 16, 6, 33, 22, 84, 81, 208,
      186, 142, 216, 167, 213, 182, 43, 176, 114, 91,
      108, 237, 59, 13, 203, 93, 199, 136, 95, 54,
      92, 152, 140, 7, 189, 242, 255, 11, 29, 166,
      241, 160, 98, 68, 191, 65, 250, 47, 112, 105,
      5, 187, 58, 147, 74, 90, 185, 118, 222, 169,
      200, 8, 161, 151, 53, 55, 201, 20, 130, 37,
      50, 61, 144, 27, 131, 202, 223, 230, 115, 85,
      42, 139, 154, 100, 60, 32, 30, 252, 244, 4,
      225, 9, 132, 153, 45, 57, 28, 87, 40, 123,
      243, 133, 207, 224, 99, 212, 239, 178, 192, 113,
      245, 83, 251, 232, 66, 110, 67, 96, 24, 156,
      25, 86, 64, 38, 206, 227, 235, 195, 197, 181,
      36, 205, 220, 219, 193, 21, 150, 177, 103, 249,
      31, 137, 204, 247, 77, 63, 236, 69, 174, 10,
      12, 120, 146, 75, 102, 196, 214, 44, 135, 14,
      49, 221, 119, 168, 62, 215, 17, 211, 117, 80,
      1, 170, 180, 157, 233, 41, 234, 46, 18, 184,
      149, 179, 188, 76, 106, 127, 134, 248, 238, 2,
      246, 52, 143, 158, 198, 97, 15, 82, 48, 254,
      125, 165, 51, 88, 171, 141, 159, 217, 210, 226,
      138, 23, 19, 129, 116, 107
    )

    /**
     * Holds the encoded message texts, index-aligned with decodedStrings, which caches each text
     * once it has been decoded.
     */
    private val encodedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    /**
     * The two blocks fill one shared array, and the second starts at the slot count returned by
     * the first. Decoded texts are filled lazily in decryptString.
     */
    init {
      val strings = arrayOfNulls<String>(13)
      val count = decodeBlock("", 8, 86, strings, 0)
      decodeBlock("", 13, 68, strings, count)
      encodedStrings = strings
      decodedStrings = arrayOfNulls(13)
    }

    private val logger: Logger = Logger.getInstance(Companion::class.java)

    // Splits a block into length-prefixed segments and unmasks each one into the output array
    private fun decodeBlock(block: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
      var count = start
      var segmentLength = firstLength
      var position = -1
      while (true) {
        position++
        val chars = block.substring(position, position + segmentLength).toCharArray()
        var index = 0
        do {
          chars[index] = (chars[index].code xor (key xor SEGMENT_MASKS[index % 7])).toChar()
          index++
        } while (index < chars.size)
        out[count++] = String(chars).intern()
        position += segmentLength
        if (position >= block.length) return count
        segmentLength = block[position].code
      }
    }

    // Decodes and caches the string selected by the given keys
    private fun decryptString(selector: Int, keySeed: Int, salt: Int): String {
      // Only the low 16 bits of selector xor salt xor 0x5f1d are used as the array index.
      val index = (selector xor salt xor 0x5f1d) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        // The first encoded character's low byte selects a shift from KEY_TABLE, which is
        // subtracted from both starting keys.
        val shift = KEY_TABLE[chars[0].code and 0xff]
        val mixed = keySeed xor salt
        // The even key starts from the low byte of keySeed xor salt and the odd key from the next
        // byte. A negative result after subtracting the shift is wrapped into 0..255; for example,
        // 10 minus 40 becomes 226.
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
            // After each character, its key is rotated right by 3 within a byte and XORed with the
            // decoded character. Every later character therefore depends on all earlier ones at
            // the same parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // The decoded text is interned and cached, so each index is decoded at most once.
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }
}
