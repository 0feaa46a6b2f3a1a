/*
 * Deletes stale per-version folders from a system directory, a config directory and a logs
 * directory, and, when client version management is on, old installations and Java runtimes under
 * the folders in installationFolders. cleanupCodeWithMeCaches sets the order. System folders are
 * checked first and yield the versions still in use. Config folders are then pruned against those
 * versions, followed by sibling log folders and installations. Kept installations yield the
 * runtime link targets that protect those runtimes, and empty installation folders go last. Every
 * deletion goes through removeFolder, and all log text, prefixes, globs and patterns come from
 * decrypt.
 */
package com.jetbrains.rd.platform.codeWithMe

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Version
import com.intellij.openapi.util.io.FileSystemUtil
import com.intellij.openapi.util.io.FileUtil
import com.intellij.remoteDev.downloader.JetBrainsClientDownloaderConfigurationProvider
import com.intellij.util.io.basicAttributesIfExists
import com.jetbrains.codeWithMe.model.ReflectionHelper
import java.lang.management.ManagementFactory
import java.lang.reflect.InvocationTargetException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.moveTo
import kotlin.io.path.name
import kotlin.io.path.notExists

object CodeWithMeCleanup {

  /**
   * Used as a Long for ReflectionHelper.resolveMethod and truncated to Int as the key for decrypt.
   */
  private const val STATIC_KEY = 136848888354816L

  // Strings are stored encrypted and decoded on first use
  private val PIECE_MASKS = intArrayOf(90, 102, 97, 54, 51, 78, 59)

  /**
   * Has 256 entries, so the low byte of a stored string's first char always indexes it; the entry
   * found is the shift that decrypt subtracts from both of its starting keys.
   */
  private val STRING_KEYS = intArrayOf(
    33, 62, 197, 91, 198, 35, 153, 173, 69, 127,
    76, 106, 26, 204, 170, 250, 13, 6, 215, 49,
    195, 112, 218, 133, 23, 42, 111, 162, 192, 219,
    217, 144, 234, 9, 93, 241, 216, 134, 233, 19,
    236, 56, 156, 110, 205, 142, 167, 58, 82, 80,
    137, 2, 109, 164, 84, 128, 21, 203, 220, 200,
    115, 131, 240, 223, 246, 8, 14, 176, 101, 165,
    141, 135, 38, 226, 171, 136, 158, 108, 0, 92,
    157, 10, 194, 65, 28, 22, 179, 116, 53, 151,
    4, 248, 98, 67, 87, 72, 7, 227, 177, 244,
    17, 50, 212, 253, 193, 238, 89, 88, 147, 184,
    96, 57, 40, 24, 103, 31, 185, 255, 132, 163,
    161, 74, 181, 126, 52, 60, 61, 209, 55, 48,
    202, 225, 239, 51, 27, 178, 183, 245, 16, 34,
    3, 68, 32, 102, 29, 78, 222, 41, 59, 148,
    44, 54, 210, 189, 186, 83, 125, 254, 150, 206,
    187, 64, 160, 221, 231, 123, 5, 207, 71, 114,
    97, 175, 100, 99, 122, 30, 249, 77, 146, 113,
    224, 86, 66, 190, 199, 46, 168, 81, 25, 154,
    174, 43, 73, 182, 70, 172, 247, 120, 143, 208,
    235, 47, 11, 214, 118, 230, 196, 191, 201, 149,
    243, 75, 90, 139, 1, 129, 119, 130, 138, 104,
    232, 37, 140, 152, 18, 117, 180, 228, 63, 20,
    242, 12, 36, 85, 121, 15, 155, 145, 45, 211,
    94, 213, 107, 237, 188, 79, 169, 124, 251, 159,
    105, 95, 229, 166, 39, 252,
  )

  /**
   * Kotlin runs object initialisers in textual order, so this table and stringCache must stay
   * above every property that calls decrypt, or decrypt would read an uninitialised array.
   */
  private val stringTable: Array<String?> = decodeStringTable()

  /**
   * One cached result per table slot, with the same size as stringTable; any slot computed by
   * decrypt must fall in 0..77.
   */
  private val stringCache = arrayOfNulls<String>(78)

  private val JbrNamePrefix = decrypt(1654596836, -1654615137, STATIC_KEY.toInt())

  /**
   * Depth limit for the walk that looks for runtime links inside a kept installation.
   */
  private const val MaxJbrFindDepth = 6

  /**
   * Name prefixes: used as globs to list installation folders and stripped from system and config
   * folder names before the version is parsed.
   */
  private val productNames = listOf(
    decrypt(1654627680 - 30838, 1654627680 - 21280, STATIC_KEY.toInt()),
    decrypt(1654627680 - 30835, -1654627680 - -15195, STATIC_KEY.toInt()),
    decrypt(1654627680 - 30836, 1654627680 - 30535, STATIC_KEY.toInt()),
  )

  /**
   * Child folders of the system path that hold installations and runtimes; removeEmptyFolders
   * deletes any that are left empty.
   */
  private val installationFolders = listOf(
    decrypt(1654627680 - 30833, -1654627680 - -11445, STATIC_KEY.toInt()),
    decrypt(1654627680 - 30834, 1654627680 - 14649, STATIC_KEY.toInt()),
    decrypt(1654627680 - 30847, -1654627680 - -29950, STATIC_KEY.toInt()),
  )

  private val logger = Logger.getInstance(CodeWithMeCleanup::class.java)

  /**
   * Milliseconds since the epoch; an installation modified after this moment was touched during
   * the current JVM run, so removeOldInstallations keeps it.
   */
  private val jvmStartTimeMs = ManagementFactory.getRuntimeMXBean().startTime

  /**
   * Number of days used by logsFolderCleanup, read once as a string from a method resolved through
   * ReflectionHelper; a non-numeric string throws NumberFormatException while the object is being
   * initialised.
   */
  private val cleanupPeriod: Long = run {
    val arguments = ReflectionHelper.packArguments(
      decrypt(1654627680 - 30845, -1654627680 - -12295, STATIC_KEY.toInt()),
      decrypt(1654627680 - 30846, 1654627680 - 8246, STATIC_KEY.toInt()))
    val method = ReflectionHelper.resolveMethod(-2765663890262957615L, STATIC_KEY)
    val value = try {
      method.invoke(null, *arguments) as String
    }
    catch (e: InvocationTargetException) {
      // Rethrowing the wrapped cause lets callers see the real failure instead of the reflection
      // wrapper.
      throw e.targetException
    }
    value.toLong()
  }

  private val config: JetBrainsClientDownloaderConfigurationProvider
    get() {
      // Looks the service up on every access; when it is absent the thrown message carries the
      // service class name, its class loader and the current ClientId.
      val key = 106909359534366L.toInt()
      val serviceClass = JetBrainsClientDownloaderConfigurationProvider::class.java
      return ApplicationManager.getApplication().getService(serviceClass)
        ?: throw RuntimeException(decrypt(966379110 + 18257, -966379110 + -(-31744).toChar().code, key) + serviceClass.name +
                                  decrypt(966379110 + 18256, 966379110 + 17080, key) + serviceClass.classLoader +
                                  decrypt(966379110 + 18255, -966379110 - 24070, key) + ClientId.currentOrNull)
    }

  /**
   * baseLogsPath may be null, in which case system folders are judged by a child of their own
   * instead of a matching logs folder; currentVersionLogsPath only drives the sibling log sweep.
   */
  fun cleanupCodeWithMeCaches(systemPath: Path, configPath: Path, baseLogsPath: Path?, currentVersionLogsPath: Path) {
    val key = 25797248790525L.toInt()
    logger.info(decrypt(-1675205670 - 4232, 1675205670 + 18901, key) + systemPath +
                decrypt(-1675205670 - 4231, -1675205670 - -491, key) + jvmStartTimeMs)

    // Any exception that escapes a step aborts all later steps, including removeEmptyFolders; the
    // helpers catch most file errors themselves, so this mainly catches failures such as a missing
    // config service.
    try {
      // Must run first: its kept versions protect both config folders and installations.
      val activeVersions = removeOldSystemFolders(systemPath, baseLogsPath)

      removeOldConfigFolders(configPath, activeVersions)

      logsFolderCleanup(currentVersionLogsPath)

      if (config.clientVersionManagementEnabled) {
        // Returns runtime path to installation name for every runtime linked from a kept
        // installation, so those runtimes survive the next step.
        val versionsWhichWeAreNotTouching = removeOldInstallations(systemPath, activeVersions)

        removeOldJavaRuntimes(systemPath, versionsWhichWeAreNotTouching)
      }

      // Runs last so that folders emptied by the earlier steps can be removed too.
      removeEmptyFolders(systemPath)
    }
    catch (e: Exception) {
      logger.error(e)
    }
  }

  private fun removeEmptyFolders(rootPath: Path) {
    val key = 65892442134736L.toInt()
    for (toolFolder in installationFolders) {
      val path = rootPath.resolve(toolFolder)

      try {
        // Missing folders and plain files are skipped.
        if (!path.isDirectory()) continue

        val hasEntries = Files.newDirectoryStream(path, "").use { stream -> stream.asSequence().iterator().hasNext() }
        if (!hasEntries) {
          // Only reached for a folder found empty; if an entry appears in between, deleteIfExists
          // throws, and the catch below logs a warning.
          path.deleteIfExists()
        }
      }
      catch (e: Exception) {
        logger.warn(decrypt(946063260 + (-9004).toChar().code, -946063260 + -(-14158).toChar().code, key) + path, e)
      }
    }
  }

  /**
   * Removal rules in order: the two most recently modified runtimes are always kept, then any
   * modified within 30 days, then any linked from a kept installation. Example: five runtimes
   * modified 1, 10, 40, 50 and 60 days ago lose the first two to drop(2), and of the rest only
   * those in keptRuntimes survive.
   */
  private fun removeOldJavaRuntimes(rootPath: Path, keptRuntimes: Map<Path, String>) {
    val key = 126939826851300L
    // Nullable path from a reflected call; a runtime equal to it is filtered out of the listing
    // below, so this step never deletes it.
    val versionLinkPath = run {
      val arguments = ReflectionHelper.packArguments(decrypt(-2068415670 - 2563, -2068415670 - 13119, key.toInt()))
      val method = ReflectionHelper.resolveMethod(-8302099816889217121L, key)
      val value = try {
        method.invoke(null, *arguments) as String?
      }
      catch (e: InvocationTargetException) {
        throw e.targetException
      }
      value?.let { Paths.get(it) }
    }

    // A missing or unreadable installation folder contributes nothing, and entries whose
    // attributes cannot be read are dropped before sorting.
    val runtimes = installationFolders
      .flatMap { listDirectoryEntriesSafe(rootPath.resolve(it), decrypt(-2068415670 - 2570, 2068415670 - 869, key.toInt())) ?: emptyList() }
      .asSequence()
      .filter { it != versionLinkPath }
      .mapNotNull { runtimePath -> runtimePath.basicAttributesIfExists()?.let { runtimePath to it.lastModifiedTime() } }
      .sortedByDescending { it.second }
      // Keep the two most recent runtimes
      .drop(2)

    val thirtyDaysAgo = Instant.now().minus(30, ChronoUnit.DAYS)

    for ((runtimePath, lastModified) in runtimes) {
      val modifiedTime = lastModified.toInstant()
      // Exactly 30 days old still counts as recent here, because the check is >=.
      if (modifiedTime >= thirtyDaysAgo) {
        logger.info(decrypt(-2068415670 - 2567, 2068415670 + 18184, key.toInt()) + runtimePath.name +
                    decrypt(-2068415670 - 2568, 2068415670 + 24087, key.toInt()) + runtimePath)
        continue
      }

      // Compared with Path equality between the listed runtime path and the resolved link target
      // recorded in removeOldInstallations.
      if (keptRuntimes.containsKey(runtimePath)) {
        logger.info(decrypt(-2068415670 - 2541, -2068415670 - 25124, key.toInt()) + runtimePath.name +
                    decrypt(-2068415670 - 2542, 2068415670 + 22916, key.toInt()) + keptRuntimes[runtimePath] +
                    decrypt(-2068415670 - 2539, 2068415670 + 2926, key.toInt()) + runtimePath)
        continue
      }

      logger.info(decrypt(-2068415670 - 2540, 2068415670 + 19843, key.toInt()) + runtimePath.name +
                  decrypt(-2068415670 - 2545, -2068415670 - 17367, key.toInt()) + runtimePath)
      removeFolder(runtimePath)
    }
  }

  /**
   * The version is the second dash-separated part of the folder name, so a name shaped like
   * P-233.1-x yields 233.1. Names without a dash, or with an unparsable second part, are skipped
   * and never removed.
   */
  private fun removeOldInstallations(rootPath: Path, keptVersions: Set<Version>): Map<Path, String> {
    val key = 9130001228110L.toInt()
    val installationFolderPaths = installationFolders
      .flatMap { folder ->
        val installationFolder = rootPath.resolve(folder)
        productNames.flatMap { prefix -> listDirectoryEntriesSafe(installationFolder, prefix) ?: emptyList() }
      }

    val keptRuntimes = LinkedHashMap<Path, String>()

    for (installationFolder in installationFolderPaths) {
      val versionStr = installationFolder.name.split('-').getOrNull(1) ?: continue
      val version = Version.parseVersion(versionStr) ?: continue

      // Falls back to -1 when attributes are unavailable, which never exceeds jvmStartTimeMs, so
      // such a folder is removed unless its version is kept.
      val installationFolderModifiedTimeMs =
        installationFolder.basicAttributesIfExists()?.lastModifiedTime()?.to(TimeUnit.MILLISECONDS) ?: -1L

      logger.info(version.toString() +
                  decrypt(1099284090 - (-24440).toChar().code, -1099284090 - -(-29869).toChar().code, key) +
                  installationFolderModifiedTimeMs)

      val keepInstallation =
        when {
          // The version's system folder survived removeOldSystemFolders, so it is treated as in
          // use.
          keptVersions.contains(version) -> {
            logger.info(decrypt(1099284090 - (-24439).toChar().code, 1099284090 - 26134, key) + version +
                        decrypt(1099284090 - (-24438).toChar().code, 1099284090 - 25004, key) + installationFolder)
            true
          }
          installationFolderModifiedTimeMs > jvmStartTimeMs -> {
            logger.info(decrypt(1099284090 - (-24453).toChar().code, -1099284090 - -(-31609).toChar().code, key) + version +
                        decrypt(1099284090 - (-24452).toChar().code, 1099284090 - (-26919).toChar().code, key))
            true
          }
          else -> false
        }

      if (keepInstallation) {
        // Remember the runtimes that kept installations link to
        Files.walkFileTree(installationFolder, emptySet(), MaxJbrFindDepth, object : SimpleFileVisitor<Path>() {
          override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
            if (isJbrLink(file)) {
              // readSymbolicLink may return a relative target; resolveSibling resolves it against
              // the link's own directory, while an absolute target is returned unchanged.
              keptRuntimes[file.resolveSibling(Files.readSymbolicLink(file))] = installationFolder.name
            }
            return FileVisitResult.CONTINUE
          }
        })
      }
      else {
        logger.info(decrypt(1099284090 - (-24451).toChar().code, -1099284090 - -29385, key) + version +
                    decrypt(1099284090 - (-24450).toChar().code, -1099284090 - -(-17400).toChar().code, key) + installationFolder)
        removeFolder(installationFolder)
      }
    }

    return keptRuntimes
  }

  /**
   * @param path application system path
   * @param logsPath application logs path for [path]
   * @return Set of kept versions.
   */
  private fun removeOldSystemFolders(path: Path, logsPath: Path?): Set<Version> {
    val key = 93303611345905L.toInt()
    // Collects the folders in the system path that match each product name followed by a fixed
    // suffix.
    val systemVersionFolders = ArrayList<Path>().let { folders ->
      productNames.forEach {
        folders.addAll(listDirectoryEntriesSafe(path, it + decrypt(258207900 - 14680, -258207900 - -15305, key)) ?: emptyList())
      }
      folders
    }

    logger.info(decrypt(258207900 - 14679, 258207900 - 21903, key) + systemVersionFolders.size +
                decrypt(258207900 - 14678, -258207900 - 1243, key))

    val keptVersions = LinkedHashSet<Version>()

    for (systemVersionFolderPath in systemVersionFolders) {
      // The first matching prefix in productNames order wins, so the order matters if one name is
      // a prefix of another.
      val productName = productNames.firstOrNull { systemVersionFolderPath.name.startsWith(it) }
      if (productName == null) {
        logger.error(decrypt(258207900 - 14677, 258207900 - 26583, key) + systemVersionFolderPath.name +
                     decrypt(258207900 - 14628, -258207900 - -5637, key) + productNames.joinToString())
        continue
      }

      val versionStr = systemVersionFolderPath.name.removePrefix(productName)

      // A folder whose remainder is not a version is neither removed nor recorded as kept.
      val version = Version.parseVersion(versionStr)
      if (version == null) {
        logger.info(decrypt(258207900 - 14627, -258207900 - -14747, key) + systemVersionFolderPath.name +
                    decrypt(258207900 - 14626, 258207900 - 13316, key) + systemVersionFolderPath)
        continue
      }

      if (systemFolderIsTooOld(systemVersionFolderPath, logsPath)) {
        logger.info(decrypt(258207900 - 14625, -258207900 - -41, key) + version +
                    decrypt(258207900 - 14624, 258207900 - 13959, key) + systemVersionFolderPath)
        // The logs folder with the same name is removed together with the system folder, but only
        // when a logs path was given; removeFolder returns quietly if it is missing.
        removeFolder(systemVersionFolderPath)

        logsPath?.resolve(systemVersionFolderPath.name)?.let { correspondingLog ->
          logger.info(decrypt(258207900 - 14623, 258207900 - 27569, key) + version +
                      decrypt(258207900 - 14622, 258207900 - 20851, key) + correspondingLog)
          removeFolder(correspondingLog)
        }
      }
      else {
        logger.info(decrypt(258207900 - 14621, -258207900 - -4024, key) + version +
                    decrypt(258207900 - 14636, 258207900 - 9487, key) + systemVersionFolderPath)
        // Only versions kept here are returned, and later steps treat them as in use.
        keptVersions.add(version)
      }
    }

    return keptVersions
  }

  /**
   * Config folders are grouped by major version, and within the two highest positive majors the
   * newest folder is always kept. Other folders are removed only when every entry is older than 14
   * days and their version is not in keptVersions. Example: 2023.1, 2023.2, 2023.3, 2022.3 and
   * 2021.1 protect 2023.3 and 2022.3, leaving the other three as candidates.
   */
  private fun removeOldConfigFolders(path: Path, keptVersions: Set<Version>) {
    val key = 10910551406696L.toInt()
    val configVersionFolders = ArrayList<Path>().let { folders ->
      productNames.forEach {
        folders.addAll(listDirectoryEntriesSafe(path, it + decrypt(-1334423670 + -(-13662).toChar().code,
                                                               1334423670 + (-24340).toChar().code, key)) ?: emptyList())
      }
      folders
    }

    logger.info(decrypt(-1334423670 + -(-13665).toChar().code, -1334423670 - 31523, key) + configVersionFolders.size +
                decrypt(-1334423670 + -(-13664).toChar().code, 1334423670 + (-31383).toChar().code, key))

    // parse versions from folder names, skipping unknown products
    val parsedConfigVersionsWithPaths = configVersionFolders.mapNotNull { configVersionPath ->
      val product = productNames.firstOrNull { configVersionPath.name.startsWith(it) }
      if (product == null) {
        logger.error(decrypt(-1334423670 + -(-13667).toChar().code, 1334423670 + 24039, key) + configVersionPath.name +
                     decrypt(-1334423670 + -(-13666).toChar().code, 1334423670 + (-15353).toChar().code, key) +
                     productNames.joinToString())
        return@mapNotNull null
      }

      // Unparsable versions are skipped silently, unlike unknown products.
      val version = Version.parseVersion(configVersionPath.name.removePrefix(product)) ?: return@mapNotNull null

      Pair(configVersionPath, version)
    }

    val versionGroups = parsedConfigVersionsWithPaths.groupBy { it.second.major }

    // Majors of zero or below never get the newest-folder protection.
    val twoLastMajors = versionGroups.keys.asSequence().filter { it > 0 }.sortedDescending().take(2).toSet()
    logger.info(decrypt(-1334423670 + -(-13669).toChar().code, -1334423670 - 30254, key) + twoLastMajors +
                decrypt(-1334423670 + -(-13668).toChar().code, -1334423670 - 24545, key))

    for ((majorVersion, configsWithVersions) in versionGroups) {
      val configsToClean = when {
        twoLastMajors.contains(majorVersion) -> filterOutLatestConfig(configsWithVersions)
        else -> configsWithVersions
      }

      for ((path, version) in configsToClean) {
        // Recently touched folders are left alone whatever their version.
        if (!configFolderIsTooOld(path)) {
          logger.info(decrypt(-1334423670 + -(-13675).toChar().code, -1334423670 + -(-16240).toChar().code, key) + version +
                      decrypt(-1334423670 + -(-13674).toChar().code, 1334423670 + (-32082).toChar().code, key) + path)
          continue
        }

        if (keptVersions.contains(version)) {
          logger.info(decrypt(-1334423670 + -(-13671).toChar().code, -1334423670 + -(-19307).toChar().code, key) + version +
                      decrypt(-1334423670 + -(-13670).toChar().code, -1334423670 + -(-16759).toChar().code, key) + path)
          continue
        }
        else {
          logger.info(decrypt(-1334423670 + -(-13673).toChar().code, 1334423670 + (-21125).toChar().code, key) + version +
                      decrypt(-1334423670 + -(-13672).toChar().code, 1334423670 + (-15579).toChar().code, key) + path)
          removeFolder(path)
        }
      }
    }

  }

  /**
   * The folder is renamed onto a fresh, empty temporary directory created beside it, which
   * REPLACE_EXISTING allows, and only then deleted. The original name therefore disappears before
   * deletion starts, and a partial delete leaves leftovers only under the temporary name.
   */
  private fun removeFolder(folder: Path) {
    val key = 98532850668725L.toInt()
    if (folder.notExists()) return

    // Move into a temporary directory next to it, then delete that
    try {
      val tempDirectory = FileUtil.createTempDirectory(folder.toFile().parentFile, folder.name, "", false).toPath()
      folder.moveTo(tempDirectory, StandardCopyOption.REPLACE_EXISTING)

      FileUtil.delete(tempDirectory)
    }
    catch (e: Exception) {
      // Failures are logged, not thrown, so the caller goes on with the remaining folders.
      logger.error(decrypt(-2005895280 + -(-28826).toChar().code, 2005895280 + (-30216).toChar().code, key) + folder, e)
    }
  }

  /**
   * Sorts newest first, logs the newest entry as kept, and returns the rest; an empty list gives
   * an empty result.
   */
  private fun filterOutLatestConfig(folders: List<Pair<Path, Version>>): List<Pair<Path, Version>> {
    val key = 44501284578142L.toInt()
    val sorted = folders.sortedByDescending { it.second }

    sorted.getOrNull(0)?.let {
      logger.info(decrypt(-1128381630 + -(-23681).toChar().code, -1128381630 + -(-21130).toChar().code, key) + it.second +
                  decrypt(-1128381630 + -(-23678).toChar().code, 1128381630 + (-25491).toChar().code, key) + it.second.major +
                  decrypt(-1128381630 + -(-23693).toChar().code, -1128381630 + -(-16606).toChar().code, key) + it.first)
    }

    return sorted.drop(1)
  }

  /**
   * The list holds the folder itself plus its direct children, so it is empty only when listing
   * failed, for example when the folder is missing; that case counts as too old.
   */
  private fun configFolderIsTooOld(path: Path): Boolean {
    val twoWeeksAgo = Instant.now().minus(14L, ChronoUnit.DAYS)

    val entriesAndSelf = path.listDirectoryEntriesAndSelf()
    if (entriesAndSelf.isEmpty()) return true

    return entriesAndSelf.all {
      isTooOld(it.second, twoWeeksAgo)
    }
  }

  /**
   * Both the system folder and its matching logs folder must be older than 14 days. Without a
   * logsPath, a child of the system folder stands in for the logs folder, and a missing logs
   * folder counts as old.
   */
  private fun systemFolderIsTooOld(path: Path, logsPath: Path?): Boolean {
    val key = 4272981226637L.toInt()
    val twoWeeksAgo = Instant.now().minus(14L, ChronoUnit.DAYS)

    val systemFolderEntries = path.listDirectoryEntriesAndSelf()
    val correspondingLogFolder = logsPath?.resolve(path.name)
                                 ?: path.resolve(decrypt(511173000 + (-6507).toChar().code, 511173000 + (-15298).toChar().code, key))
    val logsEntries = correspondingLogFolder.listDirectoryEntriesAndSelf()

    val systemEntriesIsTooOld = systemFolderEntries.isEmpty() || systemFolderEntries.all { isTooOld(it.second, twoWeeksAgo) }
    if (!systemEntriesIsTooOld) return false

    return logsEntries.isEmpty() || logsEntries.all { isTooOld(it.second, twoWeeksAgo) }
  }

  /**
   * Runs only when the current logs folder name matches a decoded pattern. Every sibling in its
   * parent, the current folder included, is then removed once all of its entries are older than
   * cleanupPeriod days.
   */
  private fun logsFolderCleanup(logsPath: Path) {
    val key = 48652496606044L.toInt()
    logger.info(decrypt(892979910 - (-9481).toChar().code, -892979910 - -(-1668).toChar().code, key) + logsPath)

    val patternOuter = Pattern.compile(decrypt(892979910 - (-9480).toChar().code, -892979910 - -(-4320).toChar().code, key))
    if (patternOuter.matcher(logsPath.fileName.toString()).matches()) {
      val parent = logsPath.parent
      logger.info(decrypt(892979910 - (-9475).toChar().code, -892979910 - -(-7184).toChar().code, key) + parent)

      val expirationDays = Instant.now().minus(cleanupPeriod, ChronoUnit.DAYS)

      // A logs path without a parent throws here, and cleanupCodeWithMeCaches catches it, ending
      // the remaining steps.
      val thinClientLogs = listDirectoryEntriesSafe(parent!!) ?: return
      for (thinClientLog in thinClientLogs) {
        val entriesAndSelf = thinClientLog.listDirectoryEntriesAndSelf()

        val considerToBeExpired = entriesAndSelf.isEmpty() || entriesAndSelf.all { isTooOld(it.second, expirationDays) }
        if (!considerToBeExpired) continue

        logger.info(decrypt(892979910 - (-9474).toChar().code, 892979910 - (-4885).toChar().code, key) + cleanupPeriod +
                    decrypt(892979910 - (-9477).toChar().code, -892979910 - -(-655).toChar().code, key) + thinClientLog)
        removeFolder(thinClientLog)
      }
    }
  }

  /**
   * Strictly before the expiration; a timestamp exactly at the limit is not old.
   */
  private fun isTooOld(attributes: BasicFileAttributes, expiration: Instant): Boolean {
    return attributes.lastModifiedTime().toInstant() < expiration
  }

  /**
   * Files.find at depth 1 yields the start path and its direct children; count() forces the lazy
   * stream to run, and use closes it. If an error occurs partway, the entries gathered so far are
   * returned after a warning.
   */
  private fun Path.listDirectoryEntriesAndSelf(): List<Pair<Path, BasicFileAttributes>> {
    val key = 4174799805484L.toInt()
    val result = mutableListOf<Pair<Path, BasicFileAttributes>>()
    try {
      Files.find(this, 1, { path, attributes ->
        result.add(path to attributes)
        true
      }).use { it.count() }
    }
    catch (e: Exception) {
      logger.warn(decrypt(-91617930 - -23364, 91617930 - 4351, key) + this, e)
    }

    return result
  }

  /**
   * Returns null for a missing root or a failed listing, and callers treat null as an empty list.
   */
  private fun listDirectoryEntriesSafe(installationRoot: Path, glob: String = ""): List<Path>? {
    val key = 42852490849896L.toInt()
    if (!installationRoot.exists()) {
      return null
    }
    return try {
      installationRoot.listDirectoryEntries(glob)
    }
    catch (ex: Exception) {
      logger.warn(decrypt(-1602199680 - -(-3327).toChar().code, 1602199680 - (-18108).toChar().code, key) + installationRoot, ex)
      null
    }
  }

  private val Path.seemsLikeLink: Boolean
    get() {
      // Unreadable attributes count as not a link.
      val attrs = FileSystemUtil.getAttributes(this.toFile()) ?: return false
      return attrs.isSymLink
    }

  private fun isJbrLink(path: Path): Boolean {
    val key = 37042296299760L.toInt()
    // Requires both a fixed decoded name and a symbolic link, so a regular file with that name is
    // ignored.
    return path.name == decrypt(1796576490 + (-14546).toChar().code, -1796576490 - 28030, key) && path.seemsLikeLink
  }

  // Each chunk is a sequence of pieces; every piece after the first is preceded by its length
  private fun decodeStringTable(): Array<String?> {
    // Each chunk is cut into pieces, and every character is XORed with the chunk key and
    // PIECE_MASKS by position mod 7. The count index runs across both chunks, so their pieces fill
    // the table in order.
    val table = arrayOfNulls<String>(78)
    var count = 0
    for ((data, firstLength, chunkKey) in listOf(Triple("", 20, 120), Triple("", 16, 17))) {
      var length = firstLength
      var offset = -1
      do {
        offset++
        val chars = data.substring(offset, offset + length).toCharArray()
        for (j in chars.indices) {
          chars[j] = (chars[j].code xor (chunkKey xor PIECE_MASKS[j % 7])).toChar()
        }
        table[count++] = String(chars).intern()
        offset += length
        if (offset < data.length) {
          // The character after a piece gives the length of the next piece.
          length = data[offset].code
        }
      }
      while (offset < data.length)
    }
    return table
  }

  private fun decrypt(index: Int, seed: Int, key: Int): String {
    // The slot is the low 16 bits of index XOR key XOR a constant; callers pair each index with a
    // key that lands in 0..77.
    val slot = (index xor key xor 0xfffffca9.toInt()) and 0xffff
    stringCache[slot]?.let { return it }

    // The slot must hold a table entry, or the !! throws.
    val chars = stringTable[slot]!!.toCharArray()
    val shift = STRING_KEYS[chars[0].code and 0xff]
    val mixed = seed xor key
    // Both keys start from a byte of seed XOR key minus the shift and wrap into 0..255; for
    // example, a low byte of 10 with a shift of 30 gives -20, then 236.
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
        // The next key is the current key rotated right by 3 within 8 bits, XORed with the decoded
        // character, so each output character depends on all earlier ones at the same parity.
        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
      }
      else {
        chars[i] = (chars[i].code xor oddKey).toChar()
        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
      }
    }
    val decoded = String(chars).intern()
    // Later calls for the same slot return this cached value without decoding again.
    stringCache[slot] = decoded
    return decoded
  }

}
