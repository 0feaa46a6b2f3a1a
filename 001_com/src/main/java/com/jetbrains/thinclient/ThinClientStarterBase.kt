/*
 * Starts the IDE as a client that connects to a server named by the URI in `args[1]` and opens its
 * project. There are two entry paths. The startup path runs `premain`, `start` and
 * `openProjectIfNeeded`, and the external command-line path runs `processExternalCommandLine`;
 * both end in `connectAndOpenProject`. `premain` may override the UI mode for the session and set
 * `needsToStoreNewUiInStart`, which `connectAndOpenProject` later reads to persist that mode. Log
 * and keyword texts come from `decodeString`, which decodes entries of `encryptedStrings` on first
 * use and caches them in `decodedStrings`.
 */
package com.jetbrains.thinclient

import com.intellij.featureStatistics.fusCollectors.LifecycleUsageTriggerCollector
import com.intellij.ide.AppLifecycleListener
import com.intellij.ide.CliResult
import com.intellij.ide.users.LocalUserSettings
import com.intellij.idea.IdeStarter
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.ProjectManager
import com.intellij.platform.diagnostic.telemetry.impl.span
import com.intellij.ui.ExperimentalUI
import com.intellij.ui.NewUiValue
import com.intellij.util.Restarter
import com.intellij.util.fragmentParameters
import com.intellij.util.withFragment
import com.jetbrains.thinclient.connect.ClientRegistry
import com.jetbrains.thinclient.connect.ClientHelper
import com.jetbrains.thinclient.connect.ConnectionError
import com.jetbrains.thinclient.connect.ConnectionFactory
import com.jetbrains.thinclient.connect.ConnectionRequest
import com.jetbrains.thinclient.connect.ConnectionStrategy
import com.jetbrains.thinclient.connect.ConnectionSuccess
import com.jetbrains.thinclient.connect.ProjectConnector
import com.jetbrains.thinclient.connect.SessionTokenCallback
import com.jetbrains.thinclient.connect.result.ConnectionOutcome

import java.net.URI

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

public abstract class ThinClientStarterBase : IdeStarter() {
    public companion object {
        /**
         * Seven values cycled by character position (`j % 7`) in `unpackSegment`, each combined
         * with the segment key by xor.
         */
        private val CHUNK_MASK = intArrayOf(24, 56, 49, 21, 48, 17, 121)

        /**
         * 256 entries indexed by the low byte of a stored string's first character, giving the
         * shift that `decodeString` subtracts from both starting keys.
         */
        private val KEY_TABLE = intArrayOf(
            99, 63, 24, 95, 194, 187, 253, 64, 160, 133, 61, 21, 246, 32, 227, 244,
            129, 104, 138, 80, 115, 23, 22, 1, 59, 128, 110, 224, 112, 215, 179, 236,
            79, 168, 25, 186, 182, 98, 250, 81, 249, 49, 166, 195, 205, 120, 210, 204,
            85, 7, 189, 230, 124, 53, 111, 161, 69, 5, 47, 123, 8, 50, 58, 171,
            239, 74, 48, 169, 211, 159, 36, 146, 76, 114, 202, 96, 165, 149, 72, 45,
            73, 105, 190, 248, 88, 65, 29, 41, 197, 174, 6, 106, 231, 183, 223, 40,
            193, 30, 221, 214, 232, 222, 103, 55, 191, 184, 157, 9, 20, 254, 67, 139,
            92, 172, 10, 220, 100, 201, 94, 122, 151, 39, 150, 16, 132, 27, 155, 245,
            181, 75, 119, 31, 43, 77, 141, 192, 240, 219, 209, 237, 4, 196, 140, 207,
            177, 0, 130, 52, 84, 109, 148, 82, 116, 102, 118, 167, 163, 255, 188, 233,
            252, 70, 15, 113, 154, 108, 156, 46, 54, 145, 135, 131, 234, 3, 134, 137,
            180, 235, 62, 170, 247, 83, 229, 143, 243, 241, 19, 200, 42, 117, 216, 89,
            225, 142, 101, 57, 158, 206, 86, 162, 152, 185, 242, 208, 136, 228, 68, 17,
            178, 28, 238, 56, 38, 93, 44, 14, 13, 2, 164, 34, 91, 33, 35, 153,
            121, 226, 198, 173, 12, 60, 218, 71, 212, 126, 97, 26, 87, 127, 217, 213,
            66, 11, 125, 144, 90, 107, 176, 51, 199, 203, 251, 175, 37, 147, 78, 18
        )

        /**
         * Built once when the companion initialises; it and `decodedStrings` both have 27 slots
         * and are indexed by the same slot number.
         */
        private val encryptedStrings: Array<String?> = unpackStrings()
        private val decodedStrings = arrayOfNulls<String>(27)

        val logger: Logger = Logger.getInstance(ThinClientStarterBase::class.java)

        /**
         * The second segment starts at the index returned by the first, so both segments fill one
         * contiguous run of slots.
         */
        private fun unpackStrings(): Array<String?> {
            val strings = arrayOfNulls<String>(27)
            val count = unpackSegment("", 17, 87, strings, 0)
            unpackSegment("", 22, 93, strings, count)
            return strings
        }

        // Each chunk is followed by the length of the next one
        private fun unpackSegment(packed: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
            // Only the first chunk's length is passed in; each later length is read as the code of
            // the character that follows a chunk.
            var count = start
            var length = firstLength
            var offset = 0
            while (true) {
                val chars = packed.substring(offset, offset + length).toCharArray()
                for (j in chars.indices) {
                    // For key 87 and j = 0 the character is xored with 87 xor 24 = 79; the mask
                    // repeats every seven characters.
                    chars[j] = (chars[j].code xor (key xor CHUNK_MASK[j % 7])).toChar()
                }
                // Writing past slot 26 throws ArrayIndexOutOfBoundsException, because the target
                // array has 27 slots.
                target[count++] = String(chars).intern()
                offset += length
                // Returns the absolute next free index, not the number of strings added in this
                // call.
                if (offset >= packed.length) {
                    return count
                }
                length = packed[offset].code
                offset++
            }
        }

        // Lazily decodes and caches a string constant
        private fun decodeString(key: Long, index: Int, mask: Int): String {
            // Only the low 32 bits of the key take part in both the slot and the seed.
            val keyBits = key.toInt()
            // The slot must fall in 0..26, or the array access below throws.
            val slot = (index xor keyBits xor 0x26f2) and 0xffff
            // Only the first request for a slot decodes; later calls return the cached interned
            // instance.
            if (decodedStrings[slot] == null) {
                val chars = encryptedStrings[slot]!!.toCharArray()
                val shift = KEY_TABLE[chars[0].code and 0xff]
                // `evenKey` starts as the low byte of the seed minus the shift, and `oddKey`
                // starts as the second byte minus the shift, each wrapped into 0..255; for example
                // 10 minus 30 gives -20, then 236.
                val seed = mask xor keyBits
                var evenKey = (seed and 0xff) - shift
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((seed and 0xffff) ushr 8) - shift
                if (oddKey < 0) {
                    oddKey += 256
                }
                // Even and odd positions use separate running keys. After each character, its key
                // is rotated right by 3 within 8 bits (1 becomes 32) and xored with the decoded
                // character, so each output depends on all earlier characters of the same parity.
                for (j in chars.indices) {
                    if (j % 2 == 0) {
                        chars[j] = (chars[j].code xor evenKey).toChar()
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
                    } else {
                        chars[j] = (chars[j].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
                    }
                }
                decodedStrings[slot] = String(chars).intern()
            }
            return decodedStrings[slot]!!
        }
    }

    /**
     * Set only by `premain`, and only when the URI requests a UI mode different from the current
     * one.
     */
    private var needsToStoreNewUiInStart: Boolean = false

    /**
     * Returning true accepts every later command line and sends it to
     * `processExternalCommandLine`.
     */
    override fun canProcessExternalCommandLine(): Boolean {
        return true
    }

    /**
     * Runs the same connection flow as startup and converts its outcome to a `CliResult`.
     */
    override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult {
        logger.info(decodeString(138431966986942, 876071880 + 6277, -876071880 - 8650))
        val result = connectAndOpenProject(args)
        logger.info(decodeString(138431966986942, 876071880 + 6278, 876071880 - 7243))
        return result.toCliResult()
    }

    /**
     * Needs at least two arguments and a parseable URI in `args[1]`; otherwise it throws. A
     * fragment value other than "true" (case-insensitive) reads as false, and an absent parameter
     * returns early.
     */
    override fun premain(args: List<String>) {
        val uri = URI(args[1])
        val uiValue = uri.fragmentParameters[decodeString(37466795535580, 1795790070 + 13621, 1795790070 + 21541)]?.toBoolean() ?: return
        if (uiValue == ExperimentalUI.isNewUI()) return
        logger.info(decodeString(37466795535580, 1795790070 + 13618, -1795790070 - -2540) + uiValue)
        NewUiValue.overrideNewUiForOneRemDevSession(uiValue)
        needsToStoreNewUiInStart = true
    }

    /**
     * Records the arguments with `Restarter` before the base start runs.
     */
    override suspend fun start(args: List<String>) {
        logger.info(decodeString(104180452471477, 1725667620 + (-1252).toChar().code, -1725798690 - -((-22392).toChar().code)))
        Restarter.setMainAppArgs(args)
        super.start(args)
        logger.info(decodeString(104180452471477, 1725667620 + (-1237).toChar().code, 1725798690 - (-3275).toChar().code))
    }

    /**
     * `appFrameCreated` runs inside a telemetry span. `onIdeStart` runs inline when headless and
     * is launched in `asyncCoroutineScope` otherwise. The connection outcome is dropped here
     * because `processConnectionResult` has already reported it.
     */
    override suspend fun openProjectIfNeeded(args: List<String>, app: Application, asyncCoroutineScope: CoroutineScope, lifecyclePublisher: AppLifecycleListener) {
        val baseSpan = decodeString(64086531580289, 1324593420 - (-22125).toChar().code, -1324593420 - -((-24203).toChar().code))
        span(baseSpan) {
            lifecyclePublisher.appFrameCreated(args)
        }

        if (app.isHeadlessEnvironment) {
            LifecycleUsageTriggerCollector.onIdeStart()
        }
        else {
            asyncCoroutineScope.launch {
                LifecycleUsageTriggerCollector.onIdeStart()
            }
        }

        connectAndOpenProject(args)
    }

    /**
     * Prefix that marks the argument carrying the session token; it is decoded when each instance
     * is constructed.
     */
    private val sessionAuthTokenKeyword = decodeString(106878924806583, -1336389720 - -((-20579).toChar().code), 1336389720 - 13134)

    /**
     * Returns the token and the argument list without that argument, or null and the original list
     * when no argument has the prefix. `replace` strips every occurrence of the keyword, not only
     * the leading one.
     */
    private fun parseSessionAuthToken(args: List<String>): Pair<String?, List<String>> {
        val authTokenArg = args.firstOrNull { it.startsWith(sessionAuthTokenKeyword) }
        if (authTokenArg == null) return null to args

        val sessionAuthToken = authTokenArg.replace(sessionAuthTokenKeyword, "")
        val argsWithoutSessionAuthTokenArg = args.toMutableList()
        val isRemoved = argsWithoutSessionAuthTokenArg.remove(authTokenArg)
        if (!isRemoved) logger.warn(decodeString(1858739422522, -981452160 - -((-22205).toChar().code), 981452160 - 31889))
        return sessionAuthToken to argsWithoutSessionAuthTokenArg
    }

    /**
     * Steps in order: register the token callback, persist the UI mode if `premain` asked for it,
     * check the UI mode, adjust the user name, update the registry, connect, then report.
     */
    internal suspend fun connectAndOpenProject(args: List<String>): ConnectionOutcome {
        val uri = args[1]
        val (sessionAuthToken, modifiedArgs) = parseSessionAuthToken(args)
        if (sessionAuthToken != null) {
            // The fragment is dropped and trailing slashes are trimmed, so URIs that differ only
            // in these map to the same callback key.
            val serverUri = URI(uri).withFragment(null).toString()
            val trimmedServerUri = serverUri.trimEnd('/')
            ClientHelper.setSessionTokenCallback(trimmedServerUri, SessionTokenCallback(sessionAuthToken))
        }

        if (needsToStoreNewUiInStart) {
            // Runs on the EDT with any modality, so it is not held back by an open modal dialog.
            withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
                ExperimentalUI.setNewUI(ExperimentalUI.isNewUI())
            }
        }

        // Reads index 2 after the token argument is removed, so a token placed before it shifts
        // which argument is taken.
        var userName = modifiedArgs.getOrNull(2) ?: LocalUserSettings.userName
        val uriNewUi = URI(uri).fragmentParameters[decodeString(138027803822885, 439870920 - 30703, 439870920 - (-32360).toChar().code)]?.toBoolean()
        if (uriNewUi != null) {
            // A project that is already open cannot switch UI mode, so a mismatch ends with
            // `notConnected`, which is reported before it is returned.
            val existingProject = ProjectManager.getInstance().openProjects.firstOrNull()
            if (existingProject != null
                && uriNewUi != ExperimentalUI.isNewUI())
            {
                processConnectionResult(ConnectionOutcome.notConnected())
                return ConnectionOutcome.notConnected()
            }
            // With no project open, a mismatch is only logged.
            if (uriNewUi != ExperimentalUI.isNewUI()) {
                logger.info(decodeString(138027803822885, 439870920 - 30721, 439870920 - 28055) +
                            uriNewUi +
                            decodeString(138027803822885, 439870920 - 30722, -439870920 - -((-30778).toChar().code)) +
                            ExperimentalUI.isNewUI() + decodeString(138027803822885, 439870920 - 30723, -439870920 - -27282))
            }
        }

        // Fall back to the system user name for matching user names
        if (userName.startsWith(decodeString(138027803822885, 439870920 - 30724, 439870920 - (-15162).toChar().code))) {
            // Both the name used for this connection and the stored setting are replaced.
            userName = LocalUserSettings.defaultSystemUserName
            if (LocalUserSettings.userName.startsWith(decodeString(138027803822885, 439870920 - 30725, -439870920 - -((-25744).toChar().code)))) {
                LocalUserSettings.userName = LocalUserSettings.defaultSystemUserName
            }
        }

        // The registry gets the full URI, fragment included, and is updated before the connector
        // is chosen.
        ClientRegistry.setServerUrl(uri)
        ClientRegistry.update()
        val connectionUri = URI.create(uri)
        val projectConnector = ConnectionFactory.getProjectConnector(connectionUri)
        // The factory's result type selects the path: connect by request, find or open by
        // strategy, log and copy an error, or convert a success.
        val result: ConnectionOutcome = when (projectConnector) {
            is ProjectConnector -> projectConnector.connect(userName, ConnectionRequest(connectionUri))
            is ConnectionStrategy -> projectConnector.findOrOpenProject(userName)
            is ConnectionError -> {
                logger.error(decodeString(138027803822885, 439870920 - 30726, 439870920 - (-29172).toChar().code))
                projectConnector.copy()
            }
            is ConnectionSuccess -> projectConnector.toOutcome()
        }
        // Every path except the early UI-mismatch return reaches this single report.
        processConnectionResult(result)
        return result
    }

    /**
     * The default only logs the outcome's status, its code and its details; subclasses can
     * override it to act on the outcome.
     */
    protected open fun processConnectionResult(result: ConnectionOutcome) {
        logger.info(decodeString(52797162253639, -870698010 - 26692, 870698010 + (-20389).toChar().code) +
                    result.status() +
                    decodeString(52797162253639, -870698010 - 26681, 870698010 + 13719) +
                    result.status().code())
        logger.info(decodeString(52797162253639, -870698010 - 26682, 870698010 + 19385) +
                    result.details())
    }
}
