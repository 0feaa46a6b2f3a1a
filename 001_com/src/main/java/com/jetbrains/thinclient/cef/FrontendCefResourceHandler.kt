/*
 * Answers the browser's resource requests by asking a backend over an rd model and feeding the
 * backend's answer back to CEF. processRequest sends the request and stores the returned response
 * model. getResponseHeaders copies status, headers, length and redirect from that model.
 * readResponse serves the body from a fixed-size ByteBuffer and refills it one backend chunk at a
 * time. All backend tasks share one LifetimeDefinition that cancel() terminates, and results
 * arrive on the given scheduler. Debug text comes from an encoded string table in the companion
 * and is built only when debug logging is on.
 */
package com.jetbrains.thinclient.cef

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.rd.framework.RdTaskResult
import com.jetbrains.rd.ide.model.RdCefBrowser
import com.jetbrains.rd.ide.model.RdCefFrame
import com.jetbrains.rd.ide.model.RdCefResourceRequest
import com.jetbrains.rd.ide.model.RdCefResponse
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rd.util.string.printToString
import org.cef.callback.CefCallback
import org.cef.handler.CefLoadHandler
import org.cef.handler.CefResourceHandler
import org.cef.misc.IntRef
import org.cef.misc.StringRef
import org.cef.network.CefRequest
import org.cef.network.CefResponse
import java.nio.ByteBuffer

/**
 * Shared by all handler instances and used only through log, so message lambdas run only when
 * debug is enabled.
 */
private val LOG: Logger = logger<FrontendCefResourceHandler>()

/**
 * Provides resource handling on the frontend for the CEF browser [browserId]. Uses [model] to send
 * the requests to the backend, together with the optional [frame].
 *
 * A resource request is started by [processRequest]. If the response has a negative status, it will
 * issue a callback to [CefCallback.cancel]. Otherwise, it will issue a [CefCallback.Continue] to
 * proceed browser processing. After that, it is expected that the browser will request the response
 * headers via [getResponseHeaders] and a subsequent request for the response body via [readResponse].
 *
 * A response body is read in chunks, each requested from the backend via the response model.
 */
class FrontendCefResourceHandler(
  private val browserId: Int,
  private val model: RdCefBrowser,
  private val frame: RdCefFrame?,
  private val requestId: Long,
  private val callbackScheduler: IScheduler
) : CefResourceHandler {

  // Holds 31 encoded strings and a parallel cache of decoded ones, which decryptString fills one
  // slot at a time on first use.
  companion object {
    private val encryptedStrings = arrayOfNulls<String>(31)
    private val decryptedStrings = arrayOfNulls<String>(31)

    // Unpacks the encoded string table: two blobs of length-prefixed chunks, each XOR-masked
    init {
      var count = 0
      var data = ""
      var chunkLength = 5
      var pos = -1
      var xorKey = 115
      var secondPart = false
      while (true) {
        pos++
        val chars = data.substring(pos, pos + chunkLength).toCharArray()
        var j = 0
        do {
          // The mask repeats every seven characters, so characters j and j+7 of a chunk are XORed
          // with the same value combined with the current xorKey.
          val mask = when (j % 7) {
            0 -> 122
            1 -> 1
            2 -> 20
            3 -> 121
            4 -> 116
            5 -> 78
            else -> 105
          }
          chars[j] = (chars[j].code xor (xorKey xor mask)).toChar()
          j++
        } while (j < chars.size)
        encryptedStrings[count++] = String(chars).intern()
        pos += chunkLength
        // The character after a chunk gives the next chunk's length. When the first blob is used
        // up, the loop switches to the second blob with its own key and starting length. The end
        // of the second blob stops the loop.
        if (pos < data.length) {
          chunkLength = data[pos].code
          continue
        }
        if (secondPart) {
          break
        }
        data = ""
        chunkLength = 2
        pos = -1
        xorKey = 7
        secondPart = true
      }
    }

    // Decodes (and caches) the table entry selected by index and seed
    private fun decryptString(index: Int, key: Int, seed: Int): String {
      // XORs index, seed and a constant and keeps the low 16 bits. The result indexes the 31-entry
      // arrays, so callers must pass index and seed pairs that land in 0..30.
      val slot = (index xor seed xor 0xffff9cf2.toInt()) and 0xffff
      // Each slot is decoded once. Later calls return the cached, interned string.
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        // The low byte of the first encoded character picks a shift from this fixed table, with
        // 151 for the one byte value not listed.
        val shift = when (chars[0].code and 0xff) {
          0 -> 103; 1 -> 230; 2 -> 10; 3 -> 228; 4 -> 87; 5 -> 158; 6 -> 90; 7 -> 95; 8 -> 229; 9 -> 154
          10 -> 194; 11 -> 8; 12 -> 98; 13 -> 31; 14 -> 109; 15 -> 116; 16 -> 220; 17 -> 123; 18 -> 18; 19 -> 165
          20 -> 5; 21 -> 74; 22 -> 196; 23 -> 152; 24 -> 37; 25 -> 120; 26 -> 94; 27 -> 170; 28 -> 130; 29 -> 43
          30 -> 52; 31 -> 204; 32 -> 48; 33 -> 184; 34 -> 208; 35 -> 167; 36 -> 166; 37 -> 21; 38 -> 11; 39 -> 168
          40 -> 222; 41 -> 155; 42 -> 73; 43 -> 217; 44 -> 143; 45 -> 212; 46 -> 70; 47 -> 219; 48 -> 59; 49 -> 177
          50 -> 142; 51 -> 13; 52 -> 139; 53 -> 46; 54 -> 249; 55 -> 210; 56 -> 181; 57 -> 240; 58 -> 71; 59 -> 176
          60 -> 180; 61 -> 245; 62 -> 69; 63 -> 93; 64 -> 248; 65 -> 185; 66 -> 83; 67 -> 193; 68 -> 140; 69 -> 191
          70 -> 81; 71 -> 242; 72 -> 150; 73 -> 188; 74 -> 235; 75 -> 121; 76 -> 61; 77 -> 246; 78 -> 53; 79 -> 115
          80 -> 137; 81 -> 171; 82 -> 26; 83 -> 47; 84 -> 186; 85 -> 187; 86 -> 214; 87 -> 250; 88 -> 22; 89 -> 147
          90 -> 145; 91 -> 159; 92 -> 179; 93 -> 88; 94 -> 160; 95 -> 195; 96 -> 76; 97 -> 135; 98 -> 57; 99 -> 100
          100 -> 118; 101 -> 23; 102 -> 41; 103 -> 102; 104 -> 44; 105 -> 75; 106 -> 192; 107 -> 182; 108 -> 85; 109 -> 241
          110 -> 101; 111 -> 126; 112 -> 7; 113 -> 125; 114 -> 107; 115 -> 127; 116 -> 129; 117 -> 231; 118 -> 163; 119 -> 190
          120 -> 221; 121 -> 67; 122 -> 197; 123 -> 243; 124 -> 38; 125 -> 232; 126 -> 84; 127 -> 64; 128 -> 223; 129 -> 162
          130 -> 255; 131 -> 132; 132 -> 6; 133 -> 149; 134 -> 225; 135 -> 203; 136 -> 207; 137 -> 27; 138 -> 224; 139 -> 146
          140 -> 128; 141 -> 199; 142 -> 77; 143 -> 105; 144 -> 29; 145 -> 236; 146 -> 251; 147 -> 9; 148 -> 117; 149 -> 25
          150 -> 215; 151 -> 30; 152 -> 206; 153 -> 169; 154 -> 209; 155 -> 111; 156 -> 172; 157 -> 141; 158 -> 247; 159 -> 174
          160 -> 60; 161 -> 42; 162 -> 216; 163 -> 99; 164 -> 226; 165 -> 63; 166 -> 131; 167 -> 198; 168 -> 234; 169 -> 205
          170 -> 112; 171 -> 28; 172 -> 35; 173 -> 134; 174 -> 49; 175 -> 153; 176 -> 62; 177 -> 218; 178 -> 144; 179 -> 254
          180 -> 51; 181 -> 1; 182 -> 138; 183 -> 253; 184 -> 92; 185 -> 82; 186 -> 200; 187 -> 227; 188 -> 54; 189 -> 20
          190 -> 50; 191 -> 110; 192 -> 133; 193 -> 113; 194 -> 148; 195 -> 161; 196 -> 3; 197 -> 202; 198 -> 4; 199 -> 86
          200 -> 33; 201 -> 183; 202 -> 24; 203 -> 19; 204 -> 0; 205 -> 79; 206 -> 56; 207 -> 16; 208 -> 66; 209 -> 211
          210 -> 104; 211 -> 119; 212 -> 36; 213 -> 40; 214 -> 65; 215 -> 201; 216 -> 58; 217 -> 17; 218 -> 173; 219 -> 15
          220 -> 12; 221 -> 244; 222 -> 55; 223 -> 32; 224 -> 164; 225 -> 175; 226 -> 189; 227 -> 96; 228 -> 122; 229 -> 80
          230 -> 252; 231 -> 45; 232 -> 91; 233 -> 108; 234 -> 72; 235 -> 78; 236 -> 136; 237 -> 233; 238 -> 239; 239 -> 124
          240 -> 106; 241 -> 114; 242 -> 34; 243 -> 89; 244 -> 2; 245 -> 14; 246 -> 178; 247 -> 97; 248 -> 213; 249 -> 39
          250 -> 238; 251 -> 157; 252 -> 68; 253 -> 156; 254 -> 237
          else -> 151
        }
        // The low byte of key xor seed, minus the shift, seeds the key for even positions, and the
        // next byte seeds odd positions. Both wrap into 0..255; for example, a low byte of 10 with
        // a shift of 20 gives -10 + 256 = 246.
        val mixed = key xor seed
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // Each character is XORed with the key of its lane. That key is then rotated right by
        // three bits within a byte and mixed with the decoded character, so each output depends on
        // the earlier characters of the same parity.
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
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }
  }

  // Every backend task is advised on this lifetime, and cancel() ends it.
  private val lifetime = LifetimeDefinition()

  // Assigned only in the success branch of processRequest. getResponseHeaders and readResponse
  // read it, so calling them earlier throws UninitializedPropertyAccessException.
  private lateinit var responseModel: RdCefResponse

  // A registry value in KiB, defaulting to 16 and clamped to 1..1024, so the default buffer is 16
  // * 1024 = 16384 bytes.
  private val packetSize = Registry.intValue(
    decryptString(-667932720 - -26415, -667932720 - -40907, 15720248185359L.toInt()), 16, 1, 1024) * 1024
  // Flipping a fresh buffer sets its limit to 0, so remaining() is 0 and the first readResponse
  // call fetches from the backend.
  private val buffer = ByteBuffer.allocate(packetSize).flip()
  // Set once a chunk fails to fill the buffer; an empty buffer with eof set ends the body.
  private var eof = false

  // Returns at once; the backend result is handled later on callbackScheduler.
  override fun processRequest(request: CefRequest, callback: CefCallback): Boolean {
    log { decryptString(1159052010 + 58118, 1159052010 + 61926, 4315282997522L.toInt()) + request }

    val resourceRequest = RdCefResourceRequest(request.toModel(), frame)
    model.resourceRequest.startAndAdviseOn(lifetime, callbackScheduler, resourceRequest) { result ->
      when (result) {
        is RdTaskResult.Success -> {
          responseModel = result.value
          log {
            decryptString(-1210955730 - 18332, -1210955730 - 2021, 108818502360177L.toInt()) +
            responseModel.printToString()
          }
          // A negative status cancels the request. Any other status continues it, after which CEF
          // asks for the headers.
          if (responseModel.status < 0) {
            callback.cancel()
          }
          else {
            callback.Continue()
          }
        }
        is RdTaskResult.Cancelled -> {
          // A cancelled or faulted backend task cancels the browser request, just like a negative
          // status.
          log { decryptString(2043905580 + 58730, -2043905580 - 36123, 27494336690038L.toInt()) }
          callback.cancel()
        }
        is RdTaskResult.Fault -> {
          log { decryptString(480895830 - 14099, -480895830 - -15071, 39968484765858L.toInt()) }
          callback.cancel()
        }
      }

      // Note that there is no error handling for CefCallback.Continue
    }

    // True tells CEF the request is taken and the callback will be called later.
    return true
  }

  override fun getResponseHeaders(response: CefResponse, responseLength: IntRef, redirectUrl: StringRef) {
    log { decryptString(-1082376060 - 26885, -1082376060 - 22062, 132771406433176L.toInt()) }

    // Every field comes from the stored response model.
    response.error = CefLoadHandler.ErrorCode.findByCode(responseModel.errorCode)
    response.status = responseModel.status
    response.statusText = responseModel.statusText
    response.mimeType = responseModel.mimeType

    // Header names become map keys, so duplicate names keep only the last value.
    val headers = mutableMapOf<String, String>()
    for (header in responseModel.headers) {
      headers[header.name] = header.value
    }
    response.headerMap = headers

    // Length and redirect URL go back to CEF through the out-parameters.
    responseLength.set(responseModel.length)
    redirectUrl.set(responseModel.redirectUrl)
  }

  override fun readResponse(dataOut: ByteArray, bytesToRead: Int, bytesRead: IntRef, callback: CefCallback): Boolean {
    // Bytes left from the last chunk are served first, with no backend call.
    val remaining = buffer.remaining()
    if (remaining > 0) {
      // For example, with 16384 bytes buffered and 4096 asked for, 4096 bytes are copied and the
      // next 12288 come from later calls.
      val toRead = bytesToRead.coerceAtMost(remaining)
      buffer.get(dataOut, 0, toRead)
      bytesRead.set(toRead)
      log {
        decryptString(-1744672770 - 30012, -1744672770 - 48200, 65499995991590L.toInt()) + toRead +
        decryptString(-1744672770 - 30011, 1744672770 + 36616, 65499995991590L.toInt())
      }
      return true
    }

    // Nothing is buffered here, so zero bytes are reported whatever happens next.
    bytesRead.set(0)
    // An empty buffer after the last chunk returns false, which ends the response.
    if (eof) {
      log { decryptString(-470279160 - 8719, -470279160 - 15861, 52729783805203L.toInt()) }
      return false
    }

    // Do not read more than the buffer capacity as this is the maximum amount of data we can handle!
    val readSize = buffer.capacity()

    // clear() sets the position to 0 and the limit to the capacity, so the chunk is written from
    // the start. readSize equals that space.
    buffer.clear()
    log { decryptString(2118091200 - 38163, 2118091200 - 42397, 89462050746438L.toInt()) }
    // The call returns true with zero bytes read. CEF waits for Continue and then calls
    // readResponse again, which serves the new chunk.
    responseModel.nextDataChunk.startAndAdviseOn(
      lifetime, callbackScheduler, readSize) { result ->
      when (result) {
        is RdTaskResult.Success -> {
          buffer.put(result.value)
          // A chunk shorter than the capacity leaves room and marks the end. With 16384 bytes of
          // capacity, a 5000-byte chunk leaves 11384, so eof is true. A full chunk keeps eof
          // false, so one more fetch follows; if that fetch returns 0 bytes, eof becomes true and
          // the next call returns false. flip then limits reading to the bytes just written.
          eof = buffer.hasRemaining()
          // NB: it is crucial to do this even if eof = true
          buffer.flip()

          log { decryptString(675141570 - 14030, 675141570 - 8312, 139916474465308L.toInt()) + eof }
          // Continue makes CEF call readResponse again, which now finds bytes in the buffer.
          callback.Continue()
        }
        is RdTaskResult.Cancelled -> {
          log { decryptString(-154662600 - -12632, -154662600 - -14141, 117454625285753L.toInt()) }
          // A cancelled or faulted chunk request cancels the browser read.
          callback.cancel()
        }
        is RdTaskResult.Fault -> {
          log { decryptString(-1832227530 - 7416, 1832227530 - 1355, 139412175703248L.toInt()) }
          callback.cancel()
        }
      }

      // Note that there is no error handling for CefCallback.Continue
    }

    // True means more data may come through the callback.
    return true
  }

  override fun cancel() {
    // Terminating the lifetime ends both backend task subscriptions, so their handlers no longer
    // call the CEF callback.
    log { decryptString(-1590141240 - -53681, 1590141240 - 59544, 116571297459349L.toInt()) }
    lifetime.terminate()
  }

  private fun log(messageProvider: () -> String) {
    // The provider runs only when debug is enabled. The message is prefixed with browserId and
    // requestId, joined by decoded separator strings.
    if (LOG.isDebugEnabled) {
      val message = messageProvider()
      LOG.debug(decryptString(1589223750 - 18469, -1589223750 - -9592, 15340033983966L.toInt()) + browserId +
                decryptString(1589223750 - 18468, -1589223750 - -24626, 15340033983966L.toInt()) + requestId +
                decryptString(1589223750 - 18467, -1589223750 - -25399, 15340033983966L.toInt()) + message)
    }
  }
}
