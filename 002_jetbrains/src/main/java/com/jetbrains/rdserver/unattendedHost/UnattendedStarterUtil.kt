/*
 * Starts the unattended remote-development host. premain decides whether the new UI is on for the
 * session. start applies initial settings, reads the bind address and port from the command line,
 * records restart arguments and prints the connection link. Log texts, option names and setting
 * keys come from a packed string table that is unpacked once when the object loads and decoded
 * lazily, per slot, by decryptString. When forwardedPortsSnapshot returns non-null, most setup and
 * the address parsing are skipped. premain sets needsToStoreNewUiInStart, and start reads it.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.ui.UISettings
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.diagnostic.Logger
import com.intellij.ui.ExperimentalUI
import com.intellij.ui.IconManager
import com.intellij.ui.NewUiValue
import com.intellij.util.Restarter
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.ReflectiveCalls
import com.jetbrains.rdserver.ports.FixedHostPort
import com.jetbrains.rdserver.ports.HostPort

import java.lang.reflect.InvocationTargetException
import java.net.InetAddress
import java.nio.file.Path

import kotlin.io.path.exists

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.apache.commons.cli.DefaultParser
import org.apache.commons.cli.Option
import org.apache.commons.cli.Options

object UnattendedStarterUtil {
  // per-position mask used when unpacking the packed string table
  private val CHUNK_MASK = intArrayOf(90, 37, 125, 81, 109, 66, 116)

  // substitution table selected by the first character of a packed string
  private val KEY_TABLE = intArrayOf(
    45, 162, 161, 178, 15, 212, 245, 13, 209, 251,
    253, 250, 174, 11, 119, 252, 3, 71, 54, 22,
    254, 14, 1, 89, 31, 120, 44, 150, 19, 37,
    42, 147, 122, 21, 158, 50, 124, 167, 138, 228,
    95, 200, 181, 57, 193, 159, 55, 208, 225, 92,
    4, 195, 129, 27, 65, 112, 220, 239, 108, 213,
    134, 17, 68, 169, 101, 84, 47, 35, 234, 75,
    255, 182, 12, 41, 117, 152, 100, 142, 205, 217,
    132, 20, 85, 60, 173, 204, 184, 79, 243, 39,
    175, 188, 91, 240, 86, 146, 74, 93, 23, 176,
    77, 244, 113, 63, 70, 106, 69, 194, 72, 149,
    128, 177, 96, 226, 130, 52, 43, 246, 116, 53,
    201, 171, 136, 210, 133, 190, 165, 110, 66, 144,
    237, 192, 83, 51, 109, 105, 139, 10, 187, 151,
    186, 198, 231, 82, 126, 78, 166, 127, 203, 121,
    67, 143, 29, 104, 135, 242, 102, 211, 172, 16,
    48, 227, 56, 145, 189, 38, 214, 118, 230, 33,
    207, 170, 196, 123, 87, 58, 197, 202, 34, 247,
    141, 64, 18, 218, 28, 59, 5, 40, 137, 26,
    9, 107, 233, 62, 98, 154, 115, 7, 222, 241,
    73, 164, 111, 97, 163, 199, 155, 2, 24, 76,
    157, 216, 153, 224, 160, 215, 25, 140, 81, 103,
    49, 219, 46, 221, 94, 36, 223, 179, 114, 131,
    183, 156, 248, 32, 80, 8, 229, 238, 148, 88,
    99, 235, 6, 191, 236, 30, 125, 61, 185, 206,
    232, 168, 180, 0, 90, 249
  )

  /**
   * Unpacked once during object initialisation; its indexes are the slots that decryptString
   * computes, 29 in all, the same size as the cache below.
   */
  private val encryptedStrings: Array<String?> = unpackStrings()
  /**
   * Cache of decoded strings by slot; null means the slot has not been decoded yet.
   */
  private val decryptedStrings = arrayOfNulls<String>(29)
  private val logger: Logger = Logger.getInstance(UnattendedStarterUtil::class.java)

  /**
   * Written only by premain and read only by start, so start refreshes the UI only if premain set
   * it earlier.
   */
  private var needsToStoreNewUiInStart: Boolean = false

  private fun unpackStrings(): Array<String?> {
    val strings = arrayOfNulls<String>(29)
    // The second pass begins at the index the first pass returns, so the two blocks fill the 29
    // slots back to back.
    val next = unpackChunks("", 25, 74, strings, 0)
    unpackChunks("", 4, 100, strings, next)
    return strings
  }

  // Splits a length-prefixed blob into chunks and XOR-decodes each one with the given key.
  private fun unpackChunks(data: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
    // Returns the next free slot index, so calls can be chained.
    var count = start
    var position = 0
    var length = firstLength
    var more = true
    while (more) {
      val chars = data.substring(position, position + length).toCharArray()
      for (index in chars.indices) {
        // The mask cycles every 7 characters: index 8 uses CHUNK_MASK[1] = 37, and with key 74
        // that character is XORed with 74 xor 37 = 111.
        chars[index] = (chars[index].code xor (key xor CHUNK_MASK[index % 7])).toChar()
      }
      target[count++] = String(chars).intern()
      position += length
      // After the first chunk, each chunk starts with one character whose code is that chunk's
      // length; the loop ends once the data is used up.
      more = position < data.length
      if (more) {
        length = data[position].code
        position++
      }
    }
    return count
  }

  private fun decryptString(slotSeed: Int, keySeed: Int, key: Int): String {
    // The slot is the low 16 bits of the mixed seeds and is not range-checked, so callers' seed
    // pairs must give a result in 0..28.
    val slot = (slotSeed xor key xor 0xffff9c13.toInt()) and 0xffff
    if (decryptedStrings[slot] == null) {
      val chars = encryptedStrings[slot]!!.toCharArray()
      // The low byte of the first character picks the offset; a character with code 0x102, for
      // example, picks KEY_TABLE[2] = 161.
      val offset = KEY_TABLE[chars[0].code and 0xff]
      val mixed = keySeed xor key
      // The low byte and the second byte of keySeed xor key give two separate byte keys, one for
      // even and one for odd positions.
      var evenKey = (mixed and 0xff) - offset
      if (evenKey < 0) {
        // Wraps a negative result back into 0..255: a low byte of 10 with offset 45 gives -35,
        // then 221.
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - offset
      if (oddKey < 0) {
        oddKey += 256
      }
      for (index in chars.indices) {
        if (index % 2 == 0) {
          chars[index] = (chars[index].code xor evenKey).toChar()
          // The key is rotated right by 3 within a byte and XORed with the character just decoded,
          // so each character depends on the previous one of the same parity.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[index].code) and 0xff
        } else {
          chars[index] = (chars[index].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[index].code) and 0xff
        }
      }
      // Cached after the first decode, so later calls with the same slot return the same interned
      // instance.
      decryptedStrings[slot] = String(chars).intern()
    }
    return decryptedStrings[slot]!!
  }

  /**
   * Decides the new-UI value before the host starts, then switches the manager into unattended
   * mode in every branch.
   */
  internal fun premain() {
    val key = 96812166547269L
    val shouldRestartSnapshot = UnattendedHostRemoteControlHandler.forwardedPortsSnapshot()
    // the lookup goes through a reflectively resolved static method
    val lookupArgs = ReflectiveCalls.packArguments(decryptString(691263180 - 15222, 691263180 - 9686, key.toInt()))
    val lookup = ReflectiveCalls.resolveMethod(308162617035839761L, key)
    val newUiSetting = try {
      lookup.invoke(null, *lookupArgs) as String?
    } catch (e: InvocationTargetException) {
      // Rethrows the exception raised inside the invoked method, so callers see that exception
      // rather than the reflection wrapper.
      throw e.targetException
    }
    // null when the setting is absent or not recognised as a boolean, which triggers the file
    // check below.
    var newUiEnabled = UnattendedHostManager.toBooleanWithNumerics(newUiSetting)
    if (shouldRestartSnapshot == null && newUiEnabled != null) {
      logger.info(
        decryptString(691263180 - 15221, 691263180 - 20690, key.toInt()) + newUiEnabled +
        decryptString(691263180 - 15224, -691263180 - -21570, key.toInt())
      )
    }
    // In the snapshot case the value is simply whether the file exists. Otherwise a missing file
    // defaults the value to true, and an existing file leaves it null, so no override happens.
    if (shouldRestartSnapshot != null || newUiEnabled == null) {
      val configPath: Path = PathManager.getConfigDir().resolve(decryptString(691263180 - 15223, -691263180 - -8088, key.toInt()))
      val exists = configPath.exists()
      if (shouldRestartSnapshot != null) {
        newUiEnabled = exists
      } else if (!exists) {
        logger.info(decryptString(691263180 - 15225, -691263180 - -5416, key.toInt()))
        newUiEnabled = true
      }
    }
    if (shouldRestartSnapshot != null) {
      // In the snapshot case only the flag is set, to whether the chosen value matches the current
      // UI mode, and no override is applied.
      needsToStoreNewUiInStart = newUiEnabled == ExperimentalUI.isNewUI()
    } else if (newUiEnabled != null && newUiEnabled != ExperimentalUI.isNewUI()) {
      // Overrides only when the value differs from the current mode, and marks start to persist
      // it.
      NewUiValue.overrideNewUiForOneRemDevSession(newUiEnabled)
      needsToStoreNewUiInStart = true
    }
    UnattendedHostManager.getInstance().setUnattendedMode(true)
  }

  /**
   * Logs, then returns early in the snapshot case. Otherwise it makes up to three calls through
   * the same resolved method, each with a pair of strings; the trust call runs only when
   * shouldTrustAllProjects is set.
   */
  private fun setupInitialConfiguration() {
    val key = 88492644271767L
    val shouldRestartSnapshot = UnattendedHostRemoteControlHandler.forwardedPortsSnapshot()
    logger.info(decryptString(861916320 - 45598, 861916320 - 38412, key.toInt()))
    if (shouldRestartSnapshot != null) {
      return
    }
    // each setting is applied through a reflectively resolved static method
    if (UnattendedHostManager.shouldTrustAllProjects) {
      val trustArgs = ReflectiveCalls.packArguments(
        decryptString(861916320 - 45597, -861916320 - -51752, key.toInt()),
        decryptString(861916320 - 45588, -861916320 - -28095, key.toInt())
      )
      val trustMethod = ReflectiveCalls.resolveMethod(-8954091066644158255L, key)
      try {
        trustMethod.invoke(null, *trustArgs)
      } catch (e: InvocationTargetException) {
        throw e.targetException
      }
    }
    val firstArgs = ReflectiveCalls.packArguments(
      decryptString(861916320 - 45587, 861916320 - 29808, key.toInt()),
      decryptString(861916320 - 45586, 861916320 - 30409, key.toInt())
    )
    val firstMethod = ReflectiveCalls.resolveMethod(-8954091066644158255L, key)
    try {
      firstMethod.invoke(null, *firstArgs)
    } catch (e: InvocationTargetException) {
      throw e.targetException
    }
    val secondArgs = ReflectiveCalls.packArguments(
      decryptString(861916320 - 45585, 861916320 - 22611, key.toInt()),
      decryptString(861916320 - 45592, 861916320 - 34619, key.toInt())
    )
    val secondMethod = ReflectiveCalls.resolveMethod(-8954091066644158255L, key)
    try {
      secondMethod.invoke(null, *secondArgs)
    } catch (e: InvocationTargetException) {
      throw e.targetException
    }
  }

  /**
   * Parses with stopAtNonOption set to true. Commons CLI then stops at the first unrecognised
   * token and returns it and everything after it, leaving out the common remote options.
   */
  internal fun stripRemoteDevArguments(args: List<String>): Array<String> {
    val parser = DefaultParser()
    val options = buildCommonRemoteModeCliOptions()
    return parser.parse(options, args.toTypedArray(), true).args
  }

  internal suspend fun start(
    defaultPort: HostPort,
    args: List<String>,
    overrideOptionSet: Options? = null
  ) {
    val key = 25987847001925L
    val shouldRestartSnapshot = UnattendedHostRemoteControlHandler.forwardedPortsSnapshot()
    if (shouldRestartSnapshot == null) {
      if (application.isHeadlessEnvironment) {
        IconManager.activate(null)
      }
      setupInitialConfiguration()
      CustomInstallPathHelper.checkPath()
      if (needsToStoreNewUiInStart) {
        // Switches to the EDT under any modality, then blocks until the current new-UI state is
        // written back and listeners are told the UI settings changed.
        withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
          @Suppress("DEPRECATION")
          ApplicationManager.getApplication().invokeAndWait {
            ExperimentalUI.setNewUI(ExperimentalUI.isNewUI())
            UISettings.getInstance().fireUISettingsChanged()
          }
        }
      }
    }
    var port: HostPort = defaultPort
    val parser = DefaultParser()
    // The caller's option set applies only outside the snapshot case. With it, stopAtNonOption is
    // false, so Commons CLI rejects unknown options instead of passing them through.
    val options: Options =
      if (shouldRestartSnapshot == null && overrideOptionSet != null) overrideOptionSet else buildCommonRemoteModeCliOptions()
    val command = parser.parse(options, args.toTypedArray(), overrideOptionSet == null)
    if (shouldRestartSnapshot == null) {
      // The port value must parse as an Int; otherwise toInt throws NumberFormatException.
      command.getOptionValue('p')?.let { port = FixedHostPort(it.toInt()) }
    }
    val hostIP = if (shouldRestartSnapshot == null) {
      // getByName may perform a DNS lookup for a host name. hostIP is null when no address was
      // given or in the snapshot case.
      command.getOptionValue('l')?.let { InetAddress.getByName(it) }
    } else {
      null
    }
    // Builds the arguments for a restart: one fixed entry first, then the address pair only
    // outside the snapshot case, then the port pair whenever a port was given.
    val restartProcessArgs = mutableListOf<String>()
    restartProcessArgs.add(decryptString(1000064100 + 18146, -1000064100 + -36722, key.toInt()))
    if (shouldRestartSnapshot == null) {
      command.getOptionValue('l')?.let {
        restartProcessArgs.addAll(listOf(decryptString(1000064100 + 18147, 1000064100 + 29477, key.toInt()), it))
      }
    }
    command.getOptionValue('p')?.let {
      restartProcessArgs.addAll(listOf(decryptString(1000064100 + 18144, 1000064100 + 38759, key.toInt()), it))
    }
    Restarter.setMainAppArgs(restartProcessArgs)

    // Must follow port and address resolution, since both are passed straight in; a null hostIP is
    // passed through as is.
    UnattendedHostManager.getInstance().initUnattendedMode(hostIP, port)

    // Throws NullPointerException if the manager has no direct link after initialisation.
    val directLink: String = UnattendedHostManager.getInstance().remoteDevDirectLink()!!
    // The link goes to standard output as well as to the log.
    println(decryptString(1000064100 + 18145, -1000064100 - 16649, key.toInt()) + directLink)

    logger.info(decryptString(1000064100 + 18142, -1000064100 + -36804, key.toInt()) + directLink)
  }

  /**
   * Builds two options, each with a long name and one required argument; start and
   * stripRemoteDevArguments both use them.
   */
  internal fun buildCommonRemoteModeCliOptions(): Options {
    val key = 11528926744767L
    val options = Options()

    options.addOption(
      Option.builder("")
        .longOpt(decryptString(-1234548330 - -33572, 1234548330 - 44195, key.toInt()))
        .desc(decryptString(-1234548330 - -33573, -1234548330 - -32119, key.toInt()))
        .hasArg()
        .argName(decryptString(-1234548330 - -33566, -1234548330 - -33335, key.toInt()))
        .build()
    )
    options.addOption(
      Option.builder("")
        .longOpt(decryptString(-1234548330 - -33567, 1234548330 - 21792, key.toInt()))
        .desc(decryptString(-1234548330 - -33568, 1234548330 - 44349, key.toInt()))
        .hasArg()
        .argName(decryptString(-1234548330 - -33569, 1234548330 - 39874, key.toInt()))
        .build()
    )
    return options
  }
}
