/*
 * Starts the IDE as an unattended remote-development host. premain and start run the
 * UnattendedStarterUtil hooks before the regular IdeStarter flow, and openProjectIfNeeded then
 * passes the launch arguments to processExternalCommandLine. That method parses the options with
 * Apache Commons CLI, starts unattended mode on a host port through UnattendedHostManager, and
 * prints the process id and join links. It then either opens the project named by the second
 * positional argument or postpones the welcome frame. The returned CliResult decides what follows:
 * exit code 0 calls onConnectionInitialized, and any other code schedules an application exit.
 * Most logged and printed text comes from decryptString, which decodes and caches entries of a
 * string table that the companion object builds once.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.featureStatistics.fusCollectors.LifecycleUsageTriggerCollector
import com.intellij.ide.AppLifecycleListener
import com.intellij.ide.CliResult
import com.intellij.ide.getCommandNameFromExtension
import com.intellij.idea.IdeStarter
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.rd.util.lifetime
import com.intellij.openapi.ui.messages.MessagesService
import com.intellij.platform.diagnostic.telemetry.impl.span
import com.intellij.remoteDev.util.RemoteDevProtocolUtil
import com.intellij.remoteDev.util.SshLinkConnectionDetails
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.ReflectiveCalls
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.links.JoinLinksService
import com.jetbrains.rdserver.ports.DefaultHostPorts
import com.jetbrains.rdserver.ports.FixedHostPort
import com.jetbrains.rdserver.ports.HostPort
import com.jetbrains.rdserver.lux.services.LuxHostService
import com.jetbrains.rdserver.unattendedHost.status.UnattendedHostRecentTrackingHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.apache.commons.cli.CommandLine
import org.apache.commons.cli.DefaultParser
import org.apache.commons.cli.Options
import org.apache.commons.cli.ParseException
import java.lang.reflect.InvocationTargetException
import java.net.InetAddress
import java.nio.file.Paths

/**
 * Open so subclasses can override isLegacy, defaultPort and onConnectionInitialized; isHeadless is
 * final and false, so the host never runs in headless mode.
 */
open class UnattendedHostStarter : IdeStarter() {

  /**
   * When a subclass returns true, start first logs a warning built around the command name from
   * getCommandNameFromExtension.
   */
  protected open val isLegacy: Boolean
    get() = false

  final override val isHeadless: Boolean
    get() = false

  /**
   * The unattended pre-main hook runs before the base class premain, so its setup is already in
   * place when the platform's own pre-start work begins.
   */
  override fun premain(args: List<String>) {
    UnattendedStarterUtil.premain()
    super.premain(args)
  }

  /**
   * UnattendedStarterUtil.start gets defaultPort and the shared cliOptions before control passes
   * to the base starter.
   */
  override suspend fun start(args: List<String>) {
    if (isLegacy) {
      val key = 109494612234384L.toInt()
      logger.warn(decryptString(-1284002564, 1283984176, key) + getCommandNameFromExtension(this) +
                  decryptString(-1284002561, 1283987421, key))
    }
    UnattendedStarterUtil.start(defaultPort, args, cliOptions)

    super.start(args)
  }

  /**
   * Fires appFrameCreated inside a telemetry span and records the IDE start asynchronously, then
   * handles the launch arguments the same way as an external command line.
   */
  override suspend fun openProjectIfNeeded(args: List<String>, app: Application, asyncCoroutineScope: CoroutineScope, lifecyclePublisher: AppLifecycleListener) {
    val key = 56648220550277L.toInt()
    span(decryptString(1896880364, 1896892231, key)) { lifecyclePublisher.appFrameCreated(args) }
    asyncCoroutineScope.launch { LifecycleUsageTriggerCollector.onIdeStart() }

    val result = processExternalCommandLine(args, null)

    // Read before the exit code is checked; on success it is dereferenced with !!, so a successful
    // processExternalCommandLine must leave a direct link in place.
    val directLink = UnattendedHostManager.getInstance().remoteDevDirectLink()

    if (result.exitCode == 0) {
      onConnectionInitialized(application.lifetime, directLink!!)
    }

    val message = result.message
    // The result message, either help text or a startup error report, goes both to the log and to
    // stdout.
    if (message != null) {
      logger.info(message)
      println(message)
    }

    // The exit is deferred with invokeLater, so this coroutine finishes before shutdown; it is
    // forced, already confirmed and without restart.
    if (result.exitCode != 0) {
      application.invokeLater { application.exit(true, true, false) }
    }
  }

  override fun canProcessExternalCommandLine(): Boolean
    = true

  /**
   * Used when no -p option is given; subclasses may supply another port.
   */
  open val defaultPort: HostPort
    get() = DefaultHostPorts.DEFAULT

  /**
   * Returns CliResult.OK on success, exit code 3 with a report for startup failures, or the help
   * result for parse errors and the help option.
   */
  override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult {
    // Joins the exception text and its full stack trace into one message and prints it to stderr
    // between two banner lines. It then logs the exception through logStartupException and returns
    // exit code 3, which makes openProjectIfNeeded schedule an exit.
    fun reportStartupException(e: Throwable): CliResult {
      val reportKey = 135479647745428L.toInt()
      val exceptionMessage = e.message
      val stacktrace = e.stackTraceToString()
      val errorMessage = decryptString(-800650808, -800629301, reportKey) + exceptionMessage +
                         decryptString(-800650805, 800641032, reportKey) + stacktrace

      System.err.println(decryptString(-800650806, -800626383, reportKey))
      System.err.println(errorMessage)
      System.err.println(decryptString(-800650803, -800636373, reportKey))

      logStartupException(e)

      return CliResult(3, errorMessage)
    }

    val key = 47285554343960L.toInt()
    val parser: DefaultParser = DefaultParser()

    val cliResult: CommandLine
    try {
      // A ParseException, such as an unknown option or a missing value, ends processing with the
      // help text instead of propagating.
      cliResult = parser.parse(cliOptions, args.toTypedArray())
    } catch (e: ParseException) {
      return printHelpAndExitWithError(decryptString(-2035594125, 2035613670, key), cliOptions)
    }

    if (cliResult.hasOption(decryptString(-2035594126, 2035607735, key))) {
      return printHelpAndExitWithError(decryptString(-2035594115, -2035592237, key), cliOptions)
    }

    logger.info(decryptString(-2035594116, -2035586364, key))

    val hostManager: UnattendedHostManager = UnattendedHostManager.getInstance()
    // -p replaces the port with a FixedHostPort; a non-numeric value makes toInt throw
    // NumberFormatException out of this method. -l goes through InetAddress.getByName, which
    // accepts a literal address or a host name.
    val port: HostPort = cliResult.getOptionValue('p')?.let { FixedHostPort(it.toInt()) } ?: defaultPort
    val userSpecifiedHostIpAddress = cliResult.getOptionValue('l')?.let { InetAddress.getByName(it) }

    // Collects notes about fallback values; they do not stop startup and are handed to
    // prettyPrintLinks to be shown with the links.
    val errors: MutableList<String> = mutableListOf()
    val getSshHostResult = getSshLinkHost(cliResult)
    getSshHostResult.error?.let { errors.add(it) }

    val getSshUserResult = getSshLinkUser(cliResult)
    getSshUserResult.error?.let { errors.add(it) }

    val sshLinkPortOption: Int? = cliResult.getOptionValue(decryptString(-2035594113, -2035597560, key))?.toInt()

    // Without the port option the SSH link uses 22, and a note is both traced and added to errors.
    val sshLinkPort: Int
    if (sshLinkPortOption == null) {
      sshLinkPort = 22
      decryptString(-2035594114, 2035582611, key).also { logger.trace(it); errors.add(it) }
    } else {
      sshLinkPort = cliResult.getOptionValue(decryptString(-2035594119, 2035611504, key))?.toInt()!!
    }

    // Auto-termination is requested by an option or implied by at most one positional argument.
    // For example, args ["cmd"] gives true, while ["cmd", "/p"] with no option gives false. Index
    // 0 is never read here.
    val shouldAutoTerminate = cliResult.hasOption(decryptString(-2035594120, -2035584917, key)) || cliResult.args.size <= 1
    // More than three positional arguments make error() throw IllegalStateException; this sits
    // outside any try, so it leaves the method instead of becoming a CliResult.
    if (cliResult.args.size > 3) {
      error(decryptString(-2035594117, -2035589402, key))
    }
    // A relative project path is resolved against the process working directory, not against
    // currentDirectory.
    val projectPathArg: String? = cliResult.args.getOrNull(1).ensureAbsolutePath()
    val authCodeArg: String? = cliResult.args.getOrNull(2)

    val details: DirectConnectionDetails
    try {
      // Any failure while starting unattended mode becomes the exit-code-3 report.
      details = hostManager.initUnattendedMode(userSpecifiedHostIpAddress, port)
    } catch (e: Throwable) {
      return reportStartupException(e)
    }

    // The process id is printed to stdout as well as logged, so it can be read from the launcher's
    // output.
    val pid = ProcessHandle.current().pid()
    println(decryptString(-2035594140, 2035596674, key) + pid)
    logger.info(decryptString(-2035594137, 2035612843, key) + pid)
    logger.info(decryptString(-2035594138, -2035591410, key) + details.address.second)
    // the join token itself is a credential and is kept out of the log
    logger.info(decryptString(-2035594143, -2035587291, key) + "***")

    // Dereferenced with !!; this is outside any try, so a missing link throws NullPointerException
    // out of the method.
    val remoteDevLink = hostManager.remoteDevDirectLink()!!
    logger.info(decryptString(-2035594144, 2035591744, key) + remoteDevLink)

    val homePath = PathManager.getHomePath()
    logger.info(decryptString(-2035594142, 2035601526, key) + homePath)

    if (projectPathArg != null) {
      logger.info(decryptString(-2035594131, 2035586457, key) + projectPathArg)

      // Home path, absolute project path, and SSH host, port and user form one set of parameters.
      // The same parameters produce both the HTTP URL and the Gateway URL, which are published
      // through JoinLinksService and then printed.
      val connectionInfo = SshLinkConnectionDetails(homePath, projectPathArg, getSshHostResult.value, sshLinkPort, getSshUserResult.value)

      val httpUrl = RemoteDevProtocolUtil.createHttpUrl(connectionInfo.toParams())
      logger.info(decryptString(-2035594132, -2035606395, key) + httpUrl)

      val gatewayUrl = RemoteDevProtocolUtil.createGatewayUrl(connectionInfo.toParams())
      logger.info(decryptString(-2035594129, -2035595269, key) + gatewayUrl)

      JoinLinksService.instance.options().emitLinks(httpUrl, gatewayUrl)

      prettyPrintLinks(remoteDevLink, httpUrl, gatewayUrl, errors)
    } else {
      logger.info(decryptString(-2035594130, -2035601276, key))

      prettyPrintLinks(remoteDevLink, null, null, errors)
    }

    try {
      // The flag is read through a method resolved by reflection. InvocationTargetException is
      // unwrapped, so the real cause reaches the outer catch and is reported as a startup failure.
      val lookupArgs = ReflectiveCalls.packArguments(decryptString(-2035594135, -2035599498, key))
      val lookupMethod = ReflectiveCalls.resolveMethod(8294402673350717004L, 47285554343960L)
      val flagValue: String? = try {
        lookupMethod.invoke(null, *lookupArgs) as String?
      } catch (e: InvocationTargetException) {
        throw e.targetException
      }
      // Compared with == true, so a null flag value acts like false and no dialog is shown.
      val disableJoinLinkProlongationOld: Boolean = with(UnattendedHostManager) { flagValue.toBooleanWithNumerics() } == true
      if (disableJoinLinkProlongationOld) {
        // invokeAndWait blocks here until the modal dialog on the event dispatch thread is
        // dismissed, so opening the project waits for the user.
        application.invokeAndWait {
          val dialogKey = 83383178429841L.toInt()
          MessagesService.getInstance().showMessageDialog(
            project = null,
            message = decryptString(683358666, -683358097, dialogKey),
            title = decryptString(683358667, 683363019, dialogKey),
            options = arrayOf(decryptString(683358665, 683358470, dialogKey)),
            icon = null,
            doNotAskOption = null
          )
        }
      }

      // Without a project to open, the welcome frame is postponed. Otherwise status renewal
      // starts, and the project is opened with the auth code, possibly null, stored under the link
      // key.
      if (shouldAutoTerminate || projectPathArg == null) {
        application.invokeLater {
          LuxHostService.getInstance().postponeWelcomeFrameShowing()
        }
      } else {
        UnattendedHostRecentTrackingHelper.startCommonStatusRenewal()

        val openedProject = hostManager.openProject(projectPathArg)
        openedProject.putUserData(UnattendedHostManager.UNATTENDED_HOST_PROJECT_LINK_KEY, authCodeArg)
        logger.info(decryptString(-2035594136, 2035611562, key) + projectPathArg +
                    decryptString(-2035594133, -2035592588, key) + openedProject.basePath)
      }
    } catch (e: Throwable) {
      return reportStartupException(e)
    }

    return CliResult.OK
  }

  /**
   * No-op hook; openProjectIfNeeded calls it only when the command line succeeded, passing the
   * application lifetime and the direct link.
   */
  protected open fun onConnectionInitialized(lifetime: Lifetime, tcpLink: String) {}

  /**
   * Returns the option value when present and otherwise falls back to sshHostAddress, recording a
   * note in error. An IllegalStateException is logged as a warning and any other Throwable as an
   * error. In both cases a constant from the table replaces the value and error stays null.
   */
  private fun getSshLinkHost(cliResult: CommandLine): OptionWithError {
    val key = 98510609167523L.toInt()
    val sshLinkHost: String? = cliResult.getOptionValue(decryptString(1239255276, -1239278103, key))
    if (sshLinkHost != null) {
      return OptionWithError(sshLinkHost)
    }

    var error: String? = null
    var sshLinkHostValue: String? = null
    try {
      sshLinkHostValue = sshHostAddress
      error = decryptString(1239255277, -1239262862, key) + sshLinkHostValue + decryptString(1239255274, -1239284844, key)
      logger.trace(error)
    } catch (e: IllegalStateException) {
      logger.warn(decryptString(1239255275, 1239257546, key) + e.message)
    } catch (e: Throwable) {
      logger.error(decryptString(1239255272, -1239267206, key), e)
    }

    if (sshLinkHostValue == null) {
      sshLinkHostValue = decryptString(1239255273, -1239281375, key)
    }

    return OptionWithError(sshLinkHostValue, error)
  }

  /**
   * Same scheme as getSshLinkHost, with userName as the fallback source.
   */
  private fun getSshLinkUser(cliResult: CommandLine): OptionWithError {
    val key = 70145965593398L.toInt()
    val sshLinkUser = cliResult.getOptionValue(decryptString(559722355, 559741545, key))
    if (sshLinkUser != null) {
      return OptionWithError(sshLinkUser)
    }

    var error: String? = null
    var sshLinkUserValue: String? = null
    try {
      sshLinkUserValue = userName
      error = decryptString(559722354, -559711305, key) + sshLinkUserValue + decryptString(559722353, -559714560, key)
      logger.trace(error)
    } catch (e: IllegalStateException) {
      logger.warn(decryptString(559722352, -559734282, key) + e.message)
    } catch (e: Throwable) {
      logger.error(decryptString(559722359, 559714642, key), e)
    }

    if (sshLinkUserValue == null) {
      sshLinkUserValue = decryptString(559722358, -559714873, key)
    }

    return OptionWithError(sshLinkUserValue, error)
  }

  /**
   * Cancellation and control-flow exceptions get a fixed message without the throwable attached;
   * any other throwable is logged with its stack trace.
   */
  private fun logStartupException(t: Throwable) {
    val key = 139758348574209L.toInt()
    if (t is ProcessCanceledException) {
      logger.error(decryptString(112763458, 112774922, key))
      return
    }

    if (t is ControlFlowException) {
      logger.error(decryptString(112763459, 112756303, key))
      return
    }

    logger.error(decryptString(112763484, -112762400, key), t)
  }

  companion object {
    private const val RENEW_TIMEOUT = 300000L

    /**
     * Companion properties initialise top to bottom, so the three tables are ready before
     * cliPrefix and canonicalCommandName call decryptString.
     */
    private val encryptedStrings: Array<String?> = unpackStrings()
    /**
     * One cache slot per table entry; decryptString fills a slot on first use and returns the
     * stored string after that.
     */
    private val decryptedStrings: Array<String?> = arrayOfNulls(59)

    // substitution table selected by the first character of an encrypted string
    private val decryptionShifts: IntArray = intArrayOf(
      1, 180, 168, 68, 72, 94, 41, 246, 215, 147, 250, 76, 184, 5, 236, 100,
      253, 219, 234, 81, 37, 139, 170, 218, 52, 64, 87, 30, 91, 101, 126, 192,
      16, 137, 102, 47, 235, 104, 187, 134, 146, 57, 171, 74, 103, 241, 17, 226,
      157, 167, 95, 21, 153, 3, 209, 160, 138, 188, 75, 59, 255, 89, 221, 80,
      84, 143, 208, 23, 133, 6, 158, 177, 65, 86, 202, 166, 49, 53, 54, 122,
      27, 35, 67, 116, 144, 28, 211, 204, 39, 156, 70, 233, 205, 213, 58, 242,
      45, 154, 203, 252, 214, 115, 97, 88, 149, 232, 161, 200, 199, 189, 7, 46,
      13, 239, 128, 120, 10, 148, 172, 93, 210, 196, 127, 140, 114, 38, 163, 155,
      11, 216, 107, 112, 237, 55, 228, 105, 150, 14, 20, 251, 106, 247, 63, 132,
      18, 224, 56, 44, 248, 22, 50, 96, 108, 66, 61, 92, 8, 179, 182, 217,
      73, 178, 238, 244, 229, 176, 79, 195, 24, 109, 135, 82, 198, 169, 131, 69,
      77, 190, 29, 129, 173, 162, 183, 254, 181, 48, 191, 185, 32, 33, 51, 159,
      240, 231, 43, 26, 121, 31, 40, 71, 98, 125, 36, 201, 83, 110, 99, 60,
      206, 25, 230, 175, 90, 111, 151, 12, 0, 222, 4, 62, 194, 2, 124, 78,
      152, 207, 34, 174, 227, 197, 249, 123, 119, 19, 42, 145, 164, 245, 223, 118,
      220, 85, 141, 9, 136, 113, 142, 117, 165, 130, 212, 193, 15, 186, 243, 225
    )

    @JvmField
    val cliPrefix: String = decryptString(517946849, 517955658, 31035951612341L.toInt())
    @JvmField
    val canonicalCommandName: String = decryptString(517946850, 517949491, 31035951612341L.toInt())

    @JvmStatic
    protected val logger: Logger = Logger.getInstance(UnattendedHostStarter::class.java)
    /**
     * Built once and shared by start and processExternalCommandLine, so both parse against the
     * same option set.
     */
    val cliOptions: Options = buildNoLobbyStarterCliOptions()

    /**
     * Null stays null; anything else goes through Paths.get(...).toAbsolutePath().
     */
    private fun String?.ensureAbsolutePath(): String? {
      return this?.let { Paths.get(it).toAbsolutePath().toString() }
    }

    // Unpacks the encrypted string table: each packed block is a run of chunks,
    // every chunk being followed by the length of the next one.
    private fun unpackStrings(): Array<String?> {
      // Each chunk character is XORed with the block key combined with charKeys[j % 7], so the
      // mask repeats every seven characters. The character after a chunk gives the next chunk's
      // length, and the block ends once position reaches its end.
      val charKeys = intArrayOf(9, 102, 62, 68, 68, 8, 60)
      val result = arrayOfNulls<String>(59)
      var count = 0
      for ((packed, firstLength, blockKey) in listOf(Triple("", 4, 62), Triple("", 43, 10))) {
        var chunkLength = firstLength
        var position = -1
        while (true) {
          position++
          val chunk = packed.substring(position, position + chunkLength).toCharArray()
          for (j in chunk.indices) {
            chunk[j] = (chunk[j].code xor (blockKey xor charKeys[j % 7])).toChar()
          }
          result[count++] = String(chunk).intern()
          position += chunkLength
          if (position >= packed.length) break
          chunkLength = packed[position].code
        }
      }
      return result
    }

    // Decrypts (and caches) an entry of the string table; id and key select the entry, seed and key derive the stream keys.
    private fun decryptString(id: Int, seed: Int, key: Int): String {
      // Only the low 16 bits of id xor key xor 0x3c6d pick the slot. For example, if id xor key is
      // 0x3c68, the index is 5. A filled slot returns at once.
      val index = (id xor key xor 0x3c6d) and 0xffff
      decryptedStrings[index]?.let { return it }

      val chars = encryptedStrings[index]!!.toCharArray()
      // The first character picks a shift. evenKey and oddKey are the low and second byte of seed
      // xor key minus that shift, wrapped into 0..255; for example, a byte of 10 with shift 20
      // gives -10 + 256 = 246.
      val shift = decryptionShifts[chars[0].code and 0xff]
      val mixed = seed xor key
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      // Even and odd positions use separate keys. After each character, its key is rotated right
      // by 3 within 8 bits and XORed with the decoded character, so each output depends on the
      // ones before it.
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        } else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      // The interned result is cached, so later calls with the same index skip decoding.
      val result = String(chars).intern()
      decryptedStrings[index] = result
      return result
    }
  }
}
