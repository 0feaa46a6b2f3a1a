/*
 * Runs once per IDE process when a project opens, and sets up remote-session hosting from three
 * JVM system properties. First it installs the rd logger factory, the coroutine host and an EDT
 * invocation manager. Then it either listens on a fixed port, or creates a session join link and
 * writes it to a file. The string literals are resolved at run time through decryptString, which
 * reads the table that unpackStrings builds in the companion object. Every failure, including the
 * deliberate conflict error, is caught and logged instead of escaping the activity.
 */
package com.jetbrains.rdserver.internal

import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.RdCoroutineHost
import com.intellij.openapi.rd.util.getLifetime
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.refactoring.rename.inplace.InplaceRefactoring
import com.intellij.util.ui.EdtInvocationManager
import com.jetbrains.rd.platform.codeWithMe.users.CodeWithMeSystemSettings
import com.jetbrains.rd.platform.util.IdeaRdLoggerFactory
import com.jetbrains.rd.util.ILoggerFactory
import com.jetbrains.rd.util.Statics
import com.jetbrains.rdserver.connection.ClientConnectionListener
import com.jetbrains.rdserver.connection.FixedPortProvider
import com.jetbrains.rdserver.session.ProjectSessionHost
import com.jetbrains.rdserver.ui.RdServerEdtInvocationManager
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager
import java.net.InetAddress
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.io.path.exists
import kotlin.io.path.writeText

class RdServerOnProjectOpen : ProjectActivity {

  /**
   * Steps run in a fixed order: one-time global setup, then optional port listening, then optional
   * join-link creation; an early return skips everything after it.
   */
  override suspend fun execute(project: Project) {
    // Every decryptString call in this method passes this same key; it is combined with each
    // call's id to pick a table slot and with its seed to derive the character keys.
    val key = 96240282428348L.toInt()
    try {
      // getAndSet on a companion-level flag lets only the first project opened in the process do
      // the setup, even if several projects open concurrently; later calls return here.
      val wasAlreadyInitialized = initiatedListening.getAndSet(true)
      if (wasAlreadyInitialized) return

      Statics.of(ILoggerFactory::class).push(IdeaRdLoggerFactory)
      RdCoroutineHost.init()
      EdtInvocationManager.setEdtInvocationManager(RdServerEdtInvocationManager())
      InplaceRefactoring.setShowBalloonInHeadlessMode(true)

      // toIntOrNull makes a non-numeric port value behave exactly like an absent property.
      val portArg = System.getProperty(decryptString(-1344778200 - -25167, -1344778200 - -13827, key))?.toIntOrNull()
      val interfaceToListenOnArg = System.getProperty(decryptString(-1344778200 - -25166, -1344778200 - -16865, key))
      // The path is made absolute so that its parent, used for the temp file below, is resolved
      // against the working directory.
      val lobbyCredentialsFile = System.getProperty(decryptString(-1344778200 - -25165, -1344778200 - -(-31368).toChar().code, key))
        ?.let { Path.of(it).toAbsolutePath() }

      // Setting both a port and a credentials file is rejected; error() throws
      // IllegalStateException, which the catch at the end logs, so neither mode runs.
      if (portArg != null && lobbyCredentialsFile != null) {
        error(decryptString(-1344778200 - -25164, 1344778200 - 18852, key))
      }

      if (portArg != null) {
        logger.info(decryptString(-1344778200 - -25163, -1344778200 - -(-25699).toChar().code, key) + portArg +
                    decryptString(-1344778200 - -25162, -1344778200 - -(-27730).toChar().code, key) + interfaceToListenOnArg)

        // In unattended mode the connection goes through the global ClientConnectionListener
        // rather than the project's session host.
        if (UnattendedHostManager.getInstance().isUnattendedMode) {
          logger.info(decryptString(-1344778200 - -25161, 1344778200 - (-26640).toChar().code, key) + portArg +
                      decryptString(-1344778200 - -25160, 1344778200 - 30960, key) + interfaceToListenOnArg)
          // With no interface property the address stays null and is passed on as null.
          val listenAddress = interfaceToListenOnArg?.let { InetAddress.getByName(it) }
          // Listening is bound to the project's lifetime, so it ends when that lifetime
          // terminates.
          ClientConnectionListener.getInstance().startListening(
            project.getLifetime(),
            service<UnattendedHostManager>().connectionManager,
            listenAddress,
            FixedPortProvider(portArg),
            true,
            true)
        }
        else {
          val sessionHost = ProjectSessionHost.getInstance(project)
          // When no interface was given, a built-in fallback string is used as the host to listen
          // on.
          sessionHost.listen(interfaceToListenOnArg ?: decryptString(-1344778200 - -25172, 1344778200 - 20996, key), portArg)
        }
      }

      // Everything below concerns the join-link file, so without that property the method ends
      // here, after any port setup.
      if (lobbyCredentialsFile == null) return

      logger.info(decryptString(-1344778200 - -25171, -1344778200 - -29287, key) + lobbyCredentialsFile)
      // A file left at the target path is moved into a fresh temp file in the same directory and
      // then deleted, so the later writeText starts from an absent file.
      if (lobbyCredentialsFile.exists()) {
        logger.info("$lobbyCredentialsFile" + decryptString(-1344778200 - -25170, -1344778200 - -16605, key))
        // createTempFile needs a real directory, which is why the credentials path was made
        // absolute and its parent is used here.
        val temp = Files.createTempFile(lobbyCredentialsFile.parent, "", decryptString(-1344778200 - -25169, 1344778200 - 13835, key))
          .toAbsolutePath()
        // Move the existing file aside and remove it
        Files.move(lobbyCredentialsFile, temp, StandardCopyOption.REPLACE_EXISTING)
        logger.info(decryptString(-1344778200 - -25150, -1344778200 - -(-27015).toChar().code, key) + lobbyCredentialsFile +
                    decryptString(-1344778200 - -25149, -1344778200 - -26149, key) + temp)
        Files.delete(temp)
        logger.info(decryptString(-1344778200 - -25148, -1344778200 - -(-27956).toChar().code, key) + temp)
      }

      val lobbyUrl = CodeWithMeSystemSettings.getLobbyUrl()
      // Only an editable lobby URL that still equals DEFAULT_LOBBY_URL is replaced; a non-editable
      // or customised URL is left alone.
      if (lobbyUrl.isEditable) {
        val serverURL = lobbyUrl.serverURL
        if (serverURL == CodeWithMeSystemSettings.DEFAULT_LOBBY_URL) {
          logger.error(decryptString(-1344778200 - -25147, -1344778200 - -23981, key))
          CodeWithMeSystemSettings.setLobbyUrlToPropertiesComponent(URI(decryptString(-1344778200 - -25146, -1344778200 - -22530, key)))
        }
      }
      logger.info(decryptString(-1344778200 - -25145, 1344778200 - (-31479).toChar().code, key) + lobbyUrl.serverURL)
      // Blocks for at most one minute; a timeout or failed future makes get throw, and the catch
      // logs it, so no file is written.
      val sessionLink = ProjectSessionHost.getInstance(project).createSessionLink().toCompletableFuture().get(1L, TimeUnit.MINUTES)

      logger.info(decryptString(-1344778200 - -25144, 1344778200 - 24045, key) + sessionLink +
                  decryptString(-1344778200 - -25159, -1344778200 - -19315, key) + lobbyCredentialsFile)
      // writeText creates or overwrites the file with the link's string form.
      lobbyCredentialsFile.writeText(sessionLink.toString())
      logger.info(decryptString(-1344778200 - -25157, -1344778200 - -(-27566).toChar().code, key) + sessionLink +
                  decryptString(-1344778200 - -25156, -1344778200 - -(-31612).toChar().code, key) + lobbyCredentialsFile)
    }
    catch (e: Throwable) {
      // Catching Throwable means errors, timeouts and I/O failures from any step above are logged
      // here and never propagate to the caller.
      Logger.getInstance(javaClass).error(decryptString(-1344778200 - -25155, 1344778200 - 25498, key) + e.message, e)
    }
  }

  companion object {

    /**
     * Initialised before every property that calls decryptString; companion properties are set in
     * textual order, so moving this or the next line below them would make decryptString read an
     * uninitialised array.
     */
    private val encryptedStrings: Array<String?> = unpackStrings()

    /**
     * Cache of resolved strings, indexed by the same slot as encryptedStrings and sized to the
     * same 33 entries.
     */
    private val decryptedStrings = arrayOfNulls<String>(33)

    /**
     * Resolved once at class initialisation and exposed to Java callers as a static field.
     */
    @JvmField
    val listenOnProjectOpenPortProperty: String = decryptString(960680947, -960660070, 74776341283366L.toInt())

    @JvmField
    val listenOnInterfaceProperty: String = decryptString(960680946, 960680998, 74776341283366L.toInt())

    private val createSessionJoinLinkFileOnProjectOpenProperty: String =
      decryptString(960680909, 960691928, 74776341283366L.toInt())

    private val logger: Logger = Logger.getInstance(RdServerOnProjectOpen::class.java)

    /**
     * Shared across all projects because it lives in the companion object; nothing in this code
     * ever resets it to false.
     */
    private val initiatedListening = AtomicBoolean(false)

    // Splits the packed data into the string table read by decryptString
    private fun unpackStrings(): Array<String?> {
      // Each resolved chunk fills the next slot in order, so the number of chunks must not exceed
      // 33.
      val table = arrayOfNulls<String>(33)
      var count = 0
      var data = ""
      var dataLength = "".length
      // The first chunk's length is fixed; every later length is read from the character that
      // directly follows the previous chunk.
      var chunkLength = '+'.code
      var offset = -1
      // Used together with the position mask below; the second segment switches to a different
      // value.
      var chunkKey = 3
      var lastSegment = false
      while (true) {
        offset++
        val chars = data.substring(offset, offset + chunkLength).toCharArray()
        var index = 0
        do {
          // The mask repeats with period 7 over positions inside a chunk, restarting at position 0
          // for each chunk.
          val mask = when (index % 7) {
            0 -> 39
            1 -> 76
            2 -> 120
            3 -> 28
            4 -> 30
            5 -> 126
            else -> 97
          }
          // XOR with the same mask and key restores the original character, so each character is
          // processed in place with no extra buffer.
          chars[index] = (chars[index].code xor (chunkKey xor mask)).toChar()
          index++
        } while (index < chars.size)
        table[count++] = String(chars).intern()
        // After this step offset points at the length character of the next chunk; the increment
        // at the top of the loop then skips over it.
        offset += chunkLength
        if (offset < dataLength) {
          chunkLength = data[offset].code
          continue
        }
        // The loop handles exactly two data segments: when the first runs out it resets the state
        // for the second, and when the second runs out it stops.
        if (lastSegment) break
        data = ""
        dataLength = "".length
        chunkLength = '\u001c'.code
        offset = -1
        chunkKey = 37
        lastSegment = true
      }
      return table
    }

    // Decodes one entry of the string table and caches the result
    private fun decryptString(id: Int, seed: Int, key: Int): String {
      // The low 16 bits of id, key and a constant, XORed together, give the slot; every caller
      // must produce a value below 33 or the lookups throw.
      val slot = (id xor key xor 0x51cb) and 0xffff
      // The work is done only on the first request for a slot; later calls return the cached,
      // interned string.
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        // The low byte of the first stored character selects a shift from a fixed 256-entry table;
        // the chosen value is subtracted from both starting keys.
        val shift = when (chars[0].code and 0xff) {
          0 -> 73
          1 -> 133
          2 -> 35
          3 -> 221
          4 -> 90
          5 -> 72
          6 -> 184
          7 -> 16
          8 -> 54
          9 -> 189
          10 -> 107
          11 -> 109
          12 -> 211
          13 -> 185
          14 -> 111
          15 -> 44
          16 -> 161
          17 -> 25
          18 -> 32
          19 -> 229
          20 -> 4
          21 -> 110
          22 -> 186
          23 -> 200
          24 -> 63
          25 -> 101
          26 -> 165
          27 -> 204
          28 -> 142
          29 -> 181
          30 -> 57
          31 -> 13
          32 -> 174
          33 -> 156
          34 -> 38
          35 -> 74
          36 -> 115
          37 -> 220
          38 -> 235
          39 -> 135
          40 -> 206
          41 -> 49
          42 -> 136
          43 -> 21
          44 -> 29
          45 -> 103
          46 -> 80
          47 -> 18
          48 -> 159
          49 -> 69
          50 -> 50
          51 -> 126
          52 -> 227
          53 -> 166
          54 -> 104
          55 -> 23
          56 -> 137
          57 -> 224
          58 -> 122
          59 -> 210
          60 -> 64
          61 -> 92
          62 -> 217
          63 -> 89
          64 -> 119
          65 -> 59
          66 -> 123
          67 -> 98
          68 -> 131
          69 -> 223
          70 -> 26
          71 -> 237
          72 -> 180
          73 -> 3
          74 -> 168
          75 -> 62
          76 -> 255
          77 -> 212
          78 -> 75
          79 -> 39
          80 -> 138
          81 -> 141
          82 -> 226
          83 -> 163
          84 -> 55
          85 -> 155
          86 -> 88
          87 -> 179
          88 -> 51
          89 -> 118
          90 -> 176
          91 -> 85
          92 -> 250
          93 -> 143
          94 -> 78
          95 -> 71
          96 -> 151
          97 -> 14
          98 -> 175
          99 -> 169
          100 -> 36
          101 -> 10
          102 -> 207
          103 -> 130
          104 -> 160
          105 -> 191
          106 -> 43
          107 -> 127
          108 -> 202
          109 -> 1
          110 -> 238
          111 -> 139
          112 -> 19
          113 -> 140
          114 -> 15
          115 -> 197
          116 -> 96
          117 -> 239
          118 -> 93
          119 -> 170
          120 -> 70
          121 -> 87
          122 -> 218
          123 -> 94
          124 -> 27
          125 -> 56
          126 -> 7
          127 -> 158
          128 -> 233
          129 -> 213
          130 -> 125
          131 -> 198
          132 -> 154
          133 -> 30
          134 -> 12
          135 -> 105
          136 -> 60
          137 -> 149
          138 -> 173
          139 -> 2
          140 -> 24
          141 -> 100
          142 -> 121
          143 -> 128
          144 -> 152
          145 -> 31
          146 -> 228
          147 -> 190
          148 -> 192
          149 -> 171
          150 -> 20
          151 -> 188
          152 -> 68
          153 -> 99
          154 -> 236
          155 -> 117
          156 -> 242
          157 -> 116
          158 -> 230
          159 -> 178
          160 -> 145
          161 -> 108
          162 -> 253
          163 -> 112
          164 -> 201
          165 -> 150
          166 -> 187
          167 -> 172
          168 -> 194
          169 -> 249
          170 -> 53
          171 -> 183
          172 -> 46
          173 -> 61
          174 -> 157
          175 -> 246
          176 -> 134
          177 -> 177
          178 -> 251
          179 -> 77
          180 -> 17
          181 -> 8
          182 -> 40
          183 -> 81
          184 -> 195
          185 -> 148
          186 -> 203
          187 -> 83
          188 -> 252
          189 -> 48
          190 -> 205
          191 -> 33
          192 -> 67
          193 -> 244
          194 -> 124
          195 -> 52
          196 -> 208
          197 -> 22
          198 -> 232
          199 -> 41
          200 -> 199
          201 -> 129
          202 -> 120
          203 -> 241
          204 -> 5
          205 -> 167
          206 -> 254
          207 -> 82
          208 -> 225
          209 -> 215
          210 -> 243
          211 -> 193
          212 -> 164
          213 -> 65
          214 -> 162
          215 -> 45
          216 -> 153
          217 -> 132
          218 -> 0
          219 -> 144
          220 -> 6
          221 -> 113
          222 -> 95
          223 -> 37
          224 -> 196
          225 -> 147
          226 -> 11
          227 -> 240
          228 -> 28
          229 -> 219
          230 -> 222
          231 -> 97
          232 -> 86
          233 -> 182
          234 -> 247
          235 -> 214
          236 -> 34
          237 -> 114
          238 -> 231
          239 -> 79
          240 -> 66
          241 -> 9
          242 -> 146
          243 -> 84
          244 -> 47
          245 -> 216
          246 -> 76
          247 -> 58
          248 -> 106
          249 -> 102
          250 -> 91
          251 -> 209
          252 -> 42
          253 -> 248
          254 -> 234
          else -> 245
        }
        // The low byte of seed XOR key starts the key for even positions, and the next byte starts
        // the key for odd positions.
        val mixed = seed xor key
        var evenKey = (mixed and 0xff) - shift
        // Wraps the difference back into 0..255; for example, a low byte of 10 with shift 20 gives
        // -10, which becomes 246.
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use separate running keys that are updated independently.
        for (index in chars.indices) {
          if (index % 2 == 0) {
            chars[index] = (chars[index].code xor evenKey).toChar()
            // Each key is rotated right by 3 within 8 bits and mixed with the character just
            // produced; for example, key 9 with a result character of code 0 becomes 33.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[index].code) and 0xff
          }
          else {
            chars[index] = (chars[index].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[index].code) and 0xff
          }
        }
        // Interning the result lets equal strings share one instance.
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }
  }

}
