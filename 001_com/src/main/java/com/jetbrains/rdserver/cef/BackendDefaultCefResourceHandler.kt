/*
 * Serves browser resource requests by fetching each URL through java.net.URLConnection and passing
 * the result back to CEF. processRequest opens the connection and copies the request's headers,
 * method and body onto it. It stores the connection in a field that getResponseHeaders,
 * readResponse and cancel read later, so processRequest must run first. getResponseHeaders then
 * sets status, headers, MIME type and length, and readResponse streams the body one chunk per
 * call. A companion object unpacks a table of text when the class loads and decodes single entries
 * on demand for the debug log messages.
 */
package com.jetbrains.rdserver.cef

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.platform.codeWithMe.cef.asByteArray
import org.cef.callback.CefCallback
import org.cef.handler.CefResourceHandler
import org.cef.misc.IntRef
import org.cef.misc.StringRef
import org.cef.network.CefRequest
import org.cef.network.CefResponse
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection

/**
 * One logger shared by all handler instances; it is used only for debug-level messages about
 * failed I/O.
 */
private val LOG = Logger.getInstance(BackendDefaultCefResourceHandler::class.java)

/**
 * Each instance handles one request: CEF calls processRequest, then getResponseHeaders, then
 * readResponse repeatedly, and may call cancel at any point.
 */
internal class BackendDefaultCefResourceHandler: CefResourceHandler {
  // Assigned only in processRequest; the lateinit check in cancel covers the case where opening
  // the URL threw before assignment.
  private lateinit var connection: URLConnection

  override fun processRequest(request: CefRequest, callback: CefCallback): Boolean {
    try {
      // openConnection does not connect yet, which matters because request properties, redirect
      // mode and method can only be set before connecting, and writing the body below connects
      // implicitly.
      connection = URL(request.url).openConnection()

      // getHeaderMap fills the map passed in; with a String-to-String map each header name carries
      // a single value when copied.
      val headerMap = HashMap<String, String>()
      request.getHeaderMap(headerMap)

      headerMap.forEach { connection.setRequestProperty(it.key, it.value) }

      val httpConnection = connection as? HttpURLConnection
      if (httpConnection != null) {
        // Redirects are not resolved here, so a 3xx status and its Location header reach CEF
        // unchanged through getResponseHeaders.
        httpConnection.instanceFollowRedirects = false
        // Setting an unsupported method throws ProtocolException, an IOException, which lands in
        // the catch below.
        httpConnection.requestMethod = request.method

        // A body is sent only when the request has post data convertible to bytes; doOutput must
        // be enabled before outputStream is requested, and use closes the buffered stream,
        // flushing the data.
        request.postData.asByteArray()?.let { data ->
          httpConnection.doOutput = true
          httpConnection.outputStream.buffered().use {
            it.write(data)
          }
        }
      }
    } catch (e: IOException) {
      // Any IOException, including a malformed URL, is logged with the request URL, and returning
      // false tells CEF the request was not handled.
      LOG.debug(decodeString(1906755751, -1906750688, 70057118322942L.toInt()) + request.url, e)
      return false
    }

    // Continue signals that headers can now be read, which leads CEF to call getResponseHeaders.
    callback.Continue()
    return true
  }

  // Reads at most bytesToRead bytes into dataOut per call. For example, with 1000 bytes left and a
  // 4096-byte request, bytesRead becomes 1000 and true is returned; the next call reads -1 and
  // returns false, ending the response.
  override fun readResponse(dataOut: ByteArray, bytesToRead: Int, bytesRead: IntRef, callback: CefCallback): Boolean {
    val nbRead = try {
      connection.inputStream.read(dataOut, 0, bytesToRead)
    } catch (ex: IOException) {
      // A read failure is mapped to -1 so it ends the response the same way as end of stream.
      LOG.debug(decodeString(-2048633979, -2048637204, 88139270212566L.toInt()), ex)
      -1
    }

    // Zero or negative counts both end the response; read returns 0 only when bytesToRead is 0.
    if (nbRead > 0) {
      bytesRead.set(nbRead)
      return true
    } else {
      return false
    }
  }

  // Closing the input stream is the only cleanup; the connection object itself is left in place.
  override fun cancel() {
    if (!::connection.isInitialized) return
    try {
      connection.inputStream.close()
    } catch (e: IOException) {
      // closing errors are ignored
    }
  }

  // Called once after Continue; redirectUrl is left unset because redirects are passed through as
  // plain 3xx responses.
  override fun getResponseHeaders(response: CefResponse, responseLength: IntRef, redirectUrl: StringRef) {
    val sourceHeaders = connection.headerFields
    for ((key, value) in sourceHeaders) {
      // Ignore status line
      if (key == null) continue

      // Multiple values for one header are joined with ", ", so ["a", "b"] becomes "a, b"; the
      // true flag overwrites any header of that name already on the response.
      response.setHeaderByName(key, value.joinToString(), true)
    }

    // Non-HTTP connections such as file or jar URLs have no status code and report 200; an HTTP
    // connection that fails to produce a status reports -1.
    val responseCode = (connection as? HttpURLConnection)?.let { conn ->
      try {
        conn.getResponseCode()
      } catch (e: IOException) {
        LOG.debug(decodeString(-39026982, -39040420, 13464683439756L.toInt()), e)
        -1
      }

    } ?: HttpURLConnection.HTTP_OK
    response.setStatus(responseCode)

    val contentType = connection.contentType
    if (contentType != null) {
      // Parameters after the first semicolon are dropped, so "text/html; charset=UTF-8" becomes
      // "text/html"; a value without a semicolon is used whole.
      val semicolonIndex = contentType.indexOf(';')
      val mimeType = when {
        semicolonIndex >= 0 -> contentType.substring(0, semicolonIndex)
        else -> contentType
      }

      response.setMimeType(mimeType)
    } else {
      // No MIME type is set when the connection reports no content type.
      response.setMimeType(null)
    }

    // contentLength is -1 when the length is unknown or exceeds Int.MAX_VALUE, in which case CEF
    // reads until readResponse returns false.
    responseLength.set(connection.contentLength)
  }

  companion object {
    /**
     * Seven-entry repeating key applied to chunk characters in init, selected by character
     * position modulo 7.
     */
    private val DECODE_KEYS = intArrayOf(14, 66, 113, 36, 114, 126, 58)

    /**
     * Intermediate strings produced by init; decodeString transforms an entry further before
     * caching it.
     */
    private val decodedStrings: Array<String?>
    /**
     * Lazily filled results, one slot per entry of decodedStrings, so each entry is transformed at
     * most once.
     */
    private val decodedCache: Array<String?>

    // Unpacks the encoded literals from the data segments
    init {
        // Sixteen slots shared across both unpacking passes; dataSegmentIndex keeps counting from
        // the first pass into the second.
        val result = arrayOfNulls<String>(16)
        var dataSegmentIndex = 0
        var dataSegmentConstant1 = ""
        var length = dataSegmentConstant1.length
        // constant1 is the length of the next chunk and constant2 the XOR base for the whole pass.
        var constant1 = 7
        var cursor = -1
        var constant2 = 119
        var pass = 0
        while (true) {
            cursor++
            val chunk = dataSegmentConstant1.substring(cursor, cursor + constant1).toCharArray()
            var index = 0
            do {
                chunk[index] = (chunk[index].code xor (constant2 xor DECODE_KEYS[index % 7])).toChar()
                index++
            } while (index < chunk.size)
            result[dataSegmentIndex++] = chunk.concatToString().intern()
            // After a chunk, cursor points at a character whose code gives the next chunk's
            // length, and the loop's cursor++ skips past it. For example, with a first chunk of 7
            // the chunk covers [0, 7), index 7 holds a length such as 5, and the next chunk covers
            // [8, 13).
            cursor += constant1
            if (cursor < length) {
                constant1 = dataSegmentConstant1[cursor].code
                continue
            }
            // The second pass restarts with its own packed string, a first chunk length of 8 and
            // an XOR base of 86; after it the loop ends.
            if (++pass == 1) {
                dataSegmentConstant1 = ""
                length = dataSegmentConstant1.length
                constant1 = 8
                cursor = -1
                constant2 = 86
                continue
            }
            break
        }
        decodedStrings = result
        decodedCache = arrayOfNulls(16)
    }

    /**
     * Returns the entry selected by index and ts2, transforming it from decodedStrings on first
     * use; the combined ts1 and ts2 supply the two per-call keys.
     */
    private fun decodeString(index: Int, ts1: Int, ts2: Int): String {
        // The index is XORed with ts2 and a fixed constant, then masked to 16 bits; the same slot
        // number indexes both tables.
        val cacheIndex = (index xor ts2 xor 0x185c) and 0xFFFF
        if (decodedCache[cacheIndex] == null) {
            var cursor = 0
            val chars = decodedStrings[cacheIndex]!!.toCharArray()
            // The low byte of the entry's first character selects a starting offset from a fixed
            // table; 255, the only value not listed, falls to the else branch.
            when((chars[0].code and 0xFF)) {
                0 -> cursor = 137
                1 -> cursor = 192
                2 -> cursor = 101
                3 -> cursor = 206
                4 -> cursor = 201
                5 -> cursor = 22
                6 -> cursor = 236
                7 -> cursor = 240
                8 -> cursor = 63
                9 -> cursor = 132
                10 -> cursor = 228
                11 -> cursor = 156
                12 -> cursor = 58
                13 -> cursor = 210
                14 -> cursor = 158
                15 -> cursor = 9
                16 -> cursor = 227
                17 -> cursor = 105
                18 -> cursor = 81
                19 -> cursor = 8
                20 -> cursor = 29
                21 -> cursor = 112
                22 -> cursor = 173
                23 -> cursor = 177
                24 -> cursor = 199
                25 -> cursor = 246
                26 -> cursor = 115
                27 -> cursor = 98
                28 -> cursor = 181
                29 -> cursor = 43
                30 -> cursor = 207
                31 -> cursor = 66
                32 -> cursor = 124
                33 -> cursor = 59
                34 -> cursor = 64
                35 -> cursor = 255
                36 -> cursor = 190
                37 -> cursor = 204
                38 -> cursor = 239
                39 -> cursor = 67
                40 -> cursor = 251
                41 -> cursor = 186
                42 -> cursor = 119
                43 -> cursor = 97
                44 -> cursor = 155
                45 -> cursor = 244
                46 -> cursor = 100
                47 -> cursor = 96
                48 -> cursor = 145
                49 -> cursor = 188
                50 -> cursor = 154
                51 -> cursor = 1
                52 -> cursor = 103
                53 -> cursor = 250
                54 -> cursor = 113
                55 -> cursor = 214
                56 -> cursor = 149
                57 -> cursor = 56
                58 -> cursor = 138
                59 -> cursor = 76
                60 -> cursor = 99
                61 -> cursor = 0
                62 -> cursor = 44
                63 -> cursor = 23
                64 -> cursor = 249
                65 -> cursor = 93
                66 -> cursor = 174
                67 -> cursor = 218
                68 -> cursor = 189
                69 -> cursor = 220
                70 -> cursor = 252
                71 -> cursor = 203
                72 -> cursor = 102
                73 -> cursor = 77
                74 -> cursor = 18
                75 -> cursor = 197
                76 -> cursor = 160
                77 -> cursor = 151
                78 -> cursor = 202
                79 -> cursor = 12
                80 -> cursor = 37
                81 -> cursor = 169
                82 -> cursor = 25
                83 -> cursor = 200
                84 -> cursor = 172
                85 -> cursor = 164
                86 -> cursor = 125
                87 -> cursor = 120
                88 -> cursor = 87
                89 -> cursor = 16
                90 -> cursor = 19
                91 -> cursor = 247
                92 -> cursor = 157
                93 -> cursor = 46
                94 -> cursor = 31
                95 -> cursor = 122
                96 -> cursor = 217
                97 -> cursor = 27
                98 -> cursor = 90
                99 -> cursor = 39
                100 -> cursor = 70
                101 -> cursor = 13
                102 -> cursor = 126
                103 -> cursor = 195
                104 -> cursor = 233
                105 -> cursor = 10
                106 -> cursor = 40
                107 -> cursor = 60
                108 -> cursor = 75
                109 -> cursor = 107
                110 -> cursor = 134
                111 -> cursor = 152
                112 -> cursor = 178
                113 -> cursor = 171
                114 -> cursor = 91
                115 -> cursor = 79
                116 -> cursor = 165
                117 -> cursor = 196
                118 -> cursor = 129
                119 -> cursor = 223
                120 -> cursor = 170
                121 -> cursor = 17
                122 -> cursor = 41
                123 -> cursor = 104
                124 -> cursor = 2
                125 -> cursor = 47
                126 -> cursor = 183
                127 -> cursor = 109
                128 -> cursor = 116
                129 -> cursor = 84
                130 -> cursor = 61
                131 -> cursor = 45
                132 -> cursor = 114
                133 -> cursor = 185
                134 -> cursor = 78
                135 -> cursor = 106
                136 -> cursor = 65
                137 -> cursor = 176
                138 -> cursor = 245
                139 -> cursor = 235
                140 -> cursor = 73
                141 -> cursor = 69
                142 -> cursor = 133
                143 -> cursor = 24
                144 -> cursor = 89
                145 -> cursor = 108
                146 -> cursor = 184
                147 -> cursor = 163
                148 -> cursor = 72
                149 -> cursor = 226
                150 -> cursor = 254
                151 -> cursor = 144
                152 -> cursor = 153
                153 -> cursor = 30
                154 -> cursor = 230
                155 -> cursor = 150
                156 -> cursor = 142
                157 -> cursor = 162
                158 -> cursor = 208
                159 -> cursor = 88
                160 -> cursor = 128
                161 -> cursor = 179
                162 -> cursor = 117
                163 -> cursor = 95
                164 -> cursor = 52
                165 -> cursor = 82
                166 -> cursor = 85
                167 -> cursor = 26
                168 -> cursor = 167
                169 -> cursor = 219
                170 -> cursor = 121
                171 -> cursor = 194
                172 -> cursor = 34
                173 -> cursor = 110
                174 -> cursor = 49
                175 -> cursor = 135
                176 -> cursor = 213
                177 -> cursor = 32
                178 -> cursor = 53
                179 -> cursor = 187
                180 -> cursor = 241
                181 -> cursor = 222
                182 -> cursor = 237
                183 -> cursor = 141
                184 -> cursor = 111
                185 -> cursor = 55
                186 -> cursor = 166
                187 -> cursor = 50
                188 -> cursor = 38
                189 -> cursor = 161
                190 -> cursor = 35
                191 -> cursor = 146
                192 -> cursor = 182
                193 -> cursor = 221
                194 -> cursor = 212
                195 -> cursor = 215
                196 -> cursor = 20
                197 -> cursor = 42
                198 -> cursor = 92
                199 -> cursor = 48
                200 -> cursor = 147
                201 -> cursor = 94
                202 -> cursor = 54
                203 -> cursor = 4
                204 -> cursor = 5
                205 -> cursor = 216
                206 -> cursor = 131
                207 -> cursor = 71
                208 -> cursor = 140
                209 -> cursor = 62
                210 -> cursor = 74
                211 -> cursor = 11
                212 -> cursor = 205
                213 -> cursor = 68
                214 -> cursor = 175
                215 -> cursor = 118
                216 -> cursor = 139
                217 -> cursor = 232
                218 -> cursor = 148
                219 -> cursor = 211
                220 -> cursor = 14
                221 -> cursor = 198
                222 -> cursor = 180
                223 -> cursor = 83
                224 -> cursor = 80
                225 -> cursor = 136
                226 -> cursor = 229
                227 -> cursor = 238
                228 -> cursor = 51
                229 -> cursor = 248
                230 -> cursor = 193
                231 -> cursor = 15
                232 -> cursor = 143
                233 -> cursor = 123
                234 -> cursor = 33
                235 -> cursor = 168
                236 -> cursor = 231
                237 -> cursor = 225
                238 -> cursor = 57
                239 -> cursor = 36
                240 -> cursor = 209
                241 -> cursor = 130
                242 -> cursor = 28
                243 -> cursor = 253
                244 -> cursor = 6
                245 -> cursor = 234
                246 -> cursor = 243
                247 -> cursor = 127
                248 -> cursor = 86
                249 -> cursor = 7
                250 -> cursor = 3
                251 -> cursor = 21
                252 -> cursor = 242
                253 -> cursor = 191
                254 -> cursor = 159
                else -> cursor = 224
            }
            val seed = ts1 xor ts2
            // Each key is one byte of the seed minus the offset, wrapped into 0..255. For example,
            // a low byte of 16 with offset 137 gives -121, then 135.
            var key1 = (seed and 0xFF) - cursor
            if (key1 < 0) {
                key1 += 256
            }
            // key2 takes the seed's second byte, bits 8 to 15, and wraps the same way.
            var key2 = ((seed and 0xFFFF) ushr 8) - cursor
            if (key2 < 0) {
                key2 += 256
            }
            // Even positions use key1 and odd positions key2; after each character its key is
            // rotated right by 3 within 8 bits and XORed with the decoded character, so every
            // character depends on the earlier ones of the same parity. For example, key 0x01
            // rotates to 0x20 before the XOR.
            for (charIndex in chars.indices) {
                if (charIndex % 2 == 0) {
                    chars[charIndex] = (chars[charIndex].code xor key1).toChar()
                    key1 = (((key1 ushr 3) or (key1 shl 5)) xor chars[charIndex].code) and 0xFF
                } else {
                    chars[charIndex] = (chars[charIndex].code xor key2).toChar()
                    key2 = (((key2 ushr 3) or (key2 shl 5)) xor chars[charIndex].code) and 0xFF
                }
            }
            // Interning lets repeated lookups of one slot return the same String instance from the
            // cache.
            decodedCache[cacheIndex] = chars.concatToString().intern()
        }
        return decodedCache[cacheIndex]!!
    }

  }
}
