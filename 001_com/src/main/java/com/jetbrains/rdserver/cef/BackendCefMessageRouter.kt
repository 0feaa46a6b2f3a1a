/*
 * Routes browser queries received as RdCefQuery through registered CefMessageRouterHandler
 * instances and returns the first accepting handler's outcome as an RdCefQueryResponse.
 * handleQuery offers the query to handlers in list order, creates a fresh callback per attempt,
 * and suspends on the first one whose onQuery returns true. While it waits, the callback is
 * recorded in pendingQueries under that handler, so removeHandler and cancelPending can cancel it.
 * Log and cancel messages come from a companion string table that is built once at class load and
 * decoded lazily on first use.
 */
package com.jetbrains.rdserver.cef

import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.containers.MultiMap
import com.jetbrains.rd.ide.model.RdCefQuery
import com.jetbrains.rd.ide.model.RdCefQueryFailure
import com.jetbrains.rd.ide.model.RdCefQueryResponse
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import org.cef.browser.CefBrowser
import org.cef.browser.CefMessageRouter
import org.cef.handler.CefMessageRouterHandler

private val LOG = Logger.getInstance(BackendCefMessageRouter::class.java)

class BackendCefMessageRouter(config: CefMessageRouter.CefMessageRouterConfig?) : CefMessageRouter(config) {
  // Order matters because earlier handlers are asked first. The copy-on-write list lets
  // handleQuery iterate a snapshot while handlers are added or removed concurrently.
  private val handlers = CopyOnWriteArrayList<CefMessageRouterHandler>()
  // Callbacks still awaiting a result, keyed by the handler that accepted them. Every read and
  // write synchronizes on this map.
  private val pendingQueries = MultiMap<CefMessageRouterHandler, CompletableCefQueryCallback>()

  override fun dispose() {
  }

  // Inserting at index 0 puts the handler ahead of all existing ones. The result is always true,
  // and adding the same handler twice keeps both entries.
  override fun addHandler(handler: CefMessageRouterHandler, first: Boolean): Boolean {
    if (first) {
      handlers.add(0, handler)
    }
    else {
      handlers.add(handler)
    }

    return true
  }

  override fun removeHandler(handler: CefMessageRouterHandler): Boolean {
    // Only pending callbacks of a handler that was actually present get cancelled. Their map
    // entries are dropped by handleQuery's finally block once its await ends.
    val removed = handlers.remove(handler)
    if (removed) {
      synchronized(pendingQueries) {
        pendingQueries.get(handler).forEach { it.cancel(decodeString(231076410 - 14890, -231076410 - 435, 131099350678177L.toInt())) }
      }
    }
    return removed
  }

  override fun cancelPending(browser: CefBrowser?, handler: CefMessageRouterHandler?) {
    synchronized(pendingQueries) {
      // A null handler or null browser acts as a wildcard. For example, cancelPending(b, null)
      // cancels every pending callback whose browser is b, across all handlers.
      pendingQueries.entrySet().forEach {
        if (handler != null && handler != it.key) {
          return@forEach
        }

        it.value.forEach callbacks@{
          if (browser != null && browser != it.browser) {
            return@callbacks
          }

          it.cancel(decodeString(2125300050 - 28435, 2125300050 - 30263, 44489440923787L.toInt()))
        }
      }
    }
  }

  suspend fun handleQuery(browser: CefBrowser, query: RdCefQuery): RdCefQueryResponse {
    log(browser, query) {
      decodeString(1624088370 - 25665, -1624088370 - -27931, 13682141739080L.toInt()) + query.persistent +
      decodeString(1624088370 - 25660, -1624088370 - -31737, 13682141739080L.toInt()) + query.request
    }

    // The frame is converted once and reused for every handler attempt and for onQueryCanceled.
    val frame = query.frame.fromModel()

    for (handler in handlers) {
      // A fresh callback per handler means a handler that declines leaves nothing registered.
      val callback = CompletableCefQueryCallback(browser)

      if (!handler.onQuery(browser, frame, query.queryId, query.request, query.persistent, callback)) {
        continue
      }

      log(browser, query) { decodeString(-811454370 - -17861, 811454370 + 7595, 88528677368988L.toInt()) + handler }

      // Registration happens before await so a concurrent cancel can reach this callback while the
      // coroutine is suspended.
      synchronized(pendingQueries) { pendingQueries.putValue(handler, callback) }

      val result = try {
        callback.await()
      }
      catch (e: CancellationException) {
        // Coroutine cancellation notifies the handler and is rethrown so that cancellation keeps
        // propagating to the caller.
        handler.onQueryCanceled(browser, frame, query.queryId)

        log(browser, query) { decodeString(1652530560 + 45972, -1652530560 - 52326, 54600266666920L.toInt()) }

        throw e
      }
      catch (e: OurCancellationException) {
        handler.onQueryCanceled(browser, frame, query.queryId)

        log(browser, query) { decodeString(-1259320560 - 31041, -1259320560 - 25738, 126681319756658L.toInt()) + e.message }

        // A cancel issued through the callback is reported as a failure with code -1 and the
        // cancel message, rather than thrown.
        return RdCefQueryFailure(-1, e.message)
      }
      finally {
        // This runs on success, cancellation and failure alike, so no finished callback stays in
        // pendingQueries.
        synchronized(pendingQueries) { pendingQueries.remove(handler, callback) }
      }

      log(browser, query) { decodeString(1110293970 + 64435, 1110293970 + 55016, 109125418695463L.toInt()) + result }

      return result
    }

    log(browser, query) { decodeString(1297461930 + 27836, -1297461930 - 26501, 18900853562821L.toInt()) }

    // Reached only when the handler list is empty or every handler declined.
    return RdCefQueryFailure(-1, null)
  }

  // The message lambda is evaluated only when debug logging is enabled, so the string
  // concatenation is skipped otherwise.
  private fun log(browser: CefBrowser, query: RdCefQuery, message: () -> String?) {
    if (LOG.isDebugEnabled) {
      LOG.debug("${decodeString(897305220 - 43565, -897305220 + 35414, 69401479258861L.toInt())}${browser.identifier}" +
                "${decodeString(897305220 - 43566, 897305220 - 28616, 69401479258861L.toInt())}${query.queryId}" +
                "${decodeString(897305220 - 43567, 897305220 - 29038, 69401479258861L.toInt())}${message()}")
    }
  }

  companion object {
    private val encodedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    init {
      // The table holds 18 slots, and decodeString relies on its computed slot falling in that
      // range.
      val strings = arrayOfNulls<String>(18)
      var count = 0
      // Each blob holds chunks; every chunk after the first is preceded by a char giving its length
      for ((blob, firstLength, key) in listOf(Triple("", 7, 42), Triple("", 17, 106))) {
        var length = firstLength
        var position = -1
        while (true) {
          // For the first chunk this moves position from -1 to 0. After that it steps past the
          // length char that precedes each chunk.
          position++
          val chars = blob.substring(position, position + length).toCharArray()
          var index = 0
          do {
            // The mask cycles every 7 chars of a chunk and is combined with the blob's own key.
            val mask = when (index % 7) {
              0 -> 62
              1 -> 113
              2 -> 80
              3 -> 9
              4 -> 39
              5 -> 39
              else -> 39
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
            index++
          }
          while (index < chars.size)
          strings[count++] = String(chars).intern()
          position += length
          if (position >= blob.length) {
            break
          }
          // The char after a chunk gives the next chunk's length. The loop ends when position
          // reaches the blob's end.
          length = blob[position].code
        }
      }
      encodedStrings = strings
      // Decoded values are filled in lazily by decodeString, one slot at a time.
      decodedStrings = arrayOfNulls(18)
    }

    // Decodes an obfuscated string constant and caches the result
    private fun decodeString(index: Int, keyA: Int, keyB: Int): String {
      // The slot is taken from the low 16 bits of index xor keyB xor a fixed constant.
      val slot = (index xor keyB xor 0xffff82b2.toInt()) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        // The starting offset is chosen by the low byte of the slot's first char.
        val offset = when (chars[0].code and 0xff) {
          0 -> 172; 1 -> 41; 2 -> 228; 3 -> 47; 4 -> 122; 5 -> 202; 6 -> 204; 7 -> 121
          8 -> 149; 9 -> 30; 10 -> 182; 11 -> 218; 12 -> 138; 13 -> 236; 14 -> 77; 15 -> 145
          16 -> 216; 17 -> 133; 18 -> 201; 19 -> 229; 20 -> 14; 21 -> 160; 22 -> 153; 23 -> 38
          24 -> 111; 25 -> 109; 26 -> 246; 27 -> 94; 28 -> 52; 29 -> 196; 30 -> 144; 31 -> 99
          32 -> 57; 33 -> 113; 34 -> 200; 35 -> 213; 36 -> 234; 37 -> 19; 38 -> 95; 39 -> 171
          40 -> 255; 41 -> 240; 42 -> 105; 43 -> 125; 44 -> 175; 45 -> 222; 46 -> 248; 47 -> 181
          48 -> 85; 49 -> 132; 50 -> 154; 51 -> 215; 52 -> 221; 53 -> 243; 54 -> 226; 55 -> 37
          56 -> 150; 57 -> 136; 58 -> 40; 59 -> 21; 60 -> 192; 61 -> 88; 62 -> 173; 63 -> 194
          64 -> 151; 65 -> 238; 66 -> 5; 67 -> 167; 68 -> 26; 69 -> 102; 70 -> 230; 71 -> 70
          72 -> 75; 73 -> 59; 74 -> 110; 75 -> 244; 76 -> 39; 77 -> 164; 78 -> 66; 79 -> 106
          80 -> 197; 81 -> 131; 82 -> 53; 83 -> 169; 84 -> 195; 85 -> 100; 86 -> 91; 87 -> 212
          88 -> 224; 89 -> 44; 90 -> 162; 91 -> 27; 92 -> 130; 93 -> 9; 94 -> 32; 95 -> 147
          96 -> 73; 97 -> 16; 98 -> 46; 99 -> 74; 100 -> 179; 101 -> 93; 102 -> 189; 103 -> 69
          104 -> 161; 105 -> 20; 106 -> 45; 107 -> 227; 108 -> 61; 109 -> 12; 110 -> 72; 111 -> 163
          112 -> 245; 113 -> 112; 114 -> 210; 115 -> 155; 116 -> 134; 117 -> 129; 118 -> 67; 119 -> 190
          120 -> 185; 121 -> 98; 122 -> 174; 123 -> 205; 124 -> 214; 125 -> 4; 126 -> 35; 127 -> 68
          128 -> 250; 129 -> 123; 130 -> 252; 131 -> 11; 132 -> 127; 133 -> 141; 134 -> 119; 135 -> 249
          136 -> 71; 137 -> 156; 138 -> 178; 139 -> 183; 140 -> 82; 141 -> 34; 142 -> 165; 143 -> 198
          144 -> 220; 145 -> 217; 146 -> 62; 147 -> 87; 148 -> 241; 149 -> 76; 150 -> 29; 151 -> 50
          152 -> 120; 153 -> 231; 154 -> 166; 155 -> 208; 156 -> 126; 157 -> 2; 158 -> 89; 159 -> 157
          160 -> 22; 161 -> 103; 162 -> 211; 163 -> 232; 164 -> 152; 165 -> 28; 166 -> 97; 167 -> 43
          168 -> 199; 169 -> 207; 170 -> 33; 171 -> 170; 172 -> 58; 173 -> 239; 174 -> 108; 175 -> 247
          176 -> 254; 177 -> 242; 178 -> 65; 179 -> 42; 180 -> 79; 181 -> 193; 182 -> 13; 183 -> 188
          184 -> 1; 185 -> 128; 186 -> 140; 187 -> 203; 188 -> 49; 189 -> 31; 190 -> 137; 191 -> 56
          192 -> 23; 193 -> 116; 194 -> 124; 195 -> 25; 196 -> 206; 197 -> 159; 198 -> 7; 199 -> 48
          200 -> 86; 201 -> 225; 202 -> 117; 203 -> 64; 204 -> 118; 205 -> 233; 206 -> 6; 207 -> 209
          208 -> 168; 209 -> 84; 210 -> 80; 211 -> 237; 212 -> 191; 213 -> 158; 214 -> 187; 215 -> 92
          216 -> 101; 217 -> 186; 218 -> 219; 219 -> 184; 220 -> 17; 221 -> 115; 222 -> 0; 223 -> 63
          224 -> 78; 225 -> 60; 226 -> 107; 227 -> 90; 228 -> 142; 229 -> 18; 230 -> 251; 231 -> 104
          232 -> 180; 233 -> 235; 234 -> 24; 235 -> 36; 236 -> 55; 237 -> 146; 238 -> 176; 239 -> 3
          240 -> 253; 241 -> 148; 242 -> 54; 243 -> 223; 244 -> 8; 245 -> 96; 246 -> 114; 247 -> 15
          248 -> 177; 249 -> 83; 250 -> 10; 251 -> 51; 252 -> 81; 253 -> 143; 254 -> 139
          else -> 135
        }
        val mixed = keyA xor keyB
        // Even-position and odd-position chars use separate running keys, taken from the low and
        // second bytes of keyA xor keyB minus the offset and wrapped into 0..255. For example, a
        // low byte of 10 with offset 30 gives -20 + 256 = 236.
        var evenKey = (mixed and 0xff) - offset
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // The key is rotated right by 3 within 8 bits, so 1 becomes 32, and then mixed with
            // the just-decoded char. Each output char therefore depends on all earlier chars of
            // the same parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // The decoded string is stored so later calls for the same slot skip decoding.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }
}
