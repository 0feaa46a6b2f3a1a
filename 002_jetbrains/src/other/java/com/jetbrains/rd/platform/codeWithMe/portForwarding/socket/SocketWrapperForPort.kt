/*
 * Bridges one forwarded port to sockets on the local loopback address. For each entry in the
 * port's connection map, a daemon thread connects to the loopback address on the port number. It
 * pumps bytes read from that socket out through the connection's toServerSocket signal, while
 * bytes arriving on toDestinationSocket are written back into the socket. Each direction's
 * shutdown is coordinated through the connection's shutdown signals, and the socket is closed once
 * both halves are shut. Two telemetry counters, shared by every connection of the port, record
 * bytes each way, and all message text comes from a companion string pool decoded at class load
 * and cached per slot.
 */
package com.jetbrains.rd.platform.codeWithMe.portForwarding.socket

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.remoteDev.tracing.RDCT
import com.jetbrains.codeWithMe.model.DebugTrafficInfo
import com.jetbrains.codeWithMe.model.RdConnection
import com.jetbrains.codeWithMe.model.RdForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.utils.readable
import com.jetbrains.rd.platform.codeWithMe.portForwarding.utils.setScheduler
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rd.util.threading.SingleThreadScheduler
import io.opentelemetry.api.metrics.LongCounter
import io.opentelemetry.api.metrics.Meter
import java.io.IOException
import java.net.InetAddress
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import kotlin.concurrent.thread

/**
 * One instance serves one RdForwardedPort for the given lifetime; all wiring happens in init, and
 * per-connection work runs on threads started there.
 */
internal class SocketWrapperForPort(private val lifetime: Lifetime, private val rdPort: RdForwardedPort) {
  companion object {
    /**
     * Built once when the class loads; each slot holds still-encoded text that decryptString turns
     * into log text, counter names and units.
     */
    private val encryptedStrings: Array<String?> = decodeStringPool()
    /**
     * Same length as encryptedStrings, so any slot valid in one is valid in the other; null means
     * the slot has not been decoded yet.
     */
    private val decryptedStrings: Array<String?> = arrayOfNulls(56)
    private val logger: Logger = Logger.getInstance(Companion::class.java)

    // Builds the encrypted string pool: each blob starts with a chunk of known length,
    // every following chunk is prefixed with its length character.
    private fun decodeStringPool(): Array<String?> {
      // The loop fills slots in order, one per chunk, so the pool can take at most 56 chunks
      // across both blobs before the next store would overflow.
      val pool = arrayOfNulls<String>(56)
      var count = 0
      var blob = ""
      var chunkLength = 8
      var xorKey = 93
      // Starts at -1 because the increment at the top of each pass steps over the length
      // character. The first chunk therefore begins at 0, and after an 8-character chunk position
      // lands on 8, the next length character.
      var position = -1
      var lastBlob = false
      // Exits only when the current position has passed the end of the second blob; running out of
      // the first blob switches to the second instead.
      while (true) {
        position++
        val chars = blob.substring(position, position + chunkLength).toCharArray()
        var j = 0
        do {
          // Each character is XORed with the blob key combined with a position mask that repeats
          // every 7 characters. For example, with xorKey 93 at j = 1 the applied value is 93 xor
          // 96 = 61.
          chars[j] = (chars[j].code xor (xorKey xor chunkMask(j))).toChar()
          j++
        } while (j < chars.size)
        pool[count++] = String(chars).intern()
        position += chunkLength
        if (position < blob.length) {
          // The character right after a chunk gives the length of the next chunk as its char code.
          chunkLength = blob[position].code
        } else if (lastBlob) {
          break
        } else {
          // the rest of the pool is stored in a second blob
          blob = ""
          // The second blob's first chunk length is the code of '2', that is 50, and it uses its
          // own XOR key.
          chunkLength = '2'.code
          position = -1
          xorKey = 106
          lastBlob = true
        }
      }
      return pool
    }

    /**
     * Position mask used only by decodeStringPool; index % 7 makes j = 0, 6, 7 and 13 all map to
     * 94.
     */
    private fun chunkMask(index: Int): Int = when (index % 7) {
      0 -> 94
      1 -> 96
      2 -> 106
      3 -> 80
      4 -> 13
      5 -> 39
      else -> 94
    }

    /**
     * Fixed one-to-one lookup used only by decryptString to turn the low byte of a slot's first
     * character into a shift; any value outside 0..254 gives 101.
     */
    private fun substitution(value: Int): Int = when (value) {
      0 -> 122; 1 -> 147; 2 -> 131; 3 -> 197; 4 -> 77; 5 -> 190; 6 -> 158; 7 -> 27; 8 -> 42; 9 -> 254
      10 -> 216; 11 -> 110; 12 -> 226; 13 -> 5; 14 -> 43; 15 -> 36; 16 -> 229; 17 -> 217; 18 -> 97; 19 -> 250
      20 -> 39; 21 -> 109; 22 -> 127; 23 -> 11; 24 -> 205; 25 -> 55; 26 -> 165; 27 -> 177; 28 -> 189; 29 -> 8
      30 -> 213; 31 -> 139; 32 -> 7; 33 -> 235; 34 -> 6; 35 -> 13; 36 -> 57; 37 -> 239; 38 -> 243; 39 -> 143
      40 -> 222; 41 -> 210; 42 -> 153; 43 -> 1; 44 -> 65; 45 -> 63; 46 -> 241; 47 -> 178; 48 -> 171; 49 -> 24
      50 -> 163; 51 -> 126; 52 -> 70; 53 -> 220; 54 -> 234; 55 -> 164; 56 -> 74; 57 -> 90; 58 -> 14; 59 -> 135
      60 -> 21; 61 -> 185; 62 -> 52; 63 -> 47; 64 -> 31; 65 -> 159; 66 -> 132; 67 -> 186; 68 -> 174; 69 -> 180
      70 -> 66; 71 -> 107; 72 -> 111; 73 -> 182; 74 -> 221; 75 -> 218; 76 -> 48; 77 -> 128; 78 -> 88; 79 -> 45
      80 -> 249; 81 -> 242; 82 -> 175; 83 -> 15; 84 -> 117; 85 -> 105; 86 -> 151; 87 -> 37; 88 -> 106; 89 -> 191
      90 -> 76; 91 -> 233; 92 -> 86; 93 -> 115; 94 -> 18; 95 -> 30; 96 -> 38; 97 -> 19; 98 -> 69; 99 -> 161
      100 -> 145; 101 -> 154; 102 -> 0; 103 -> 119; 104 -> 56; 105 -> 79; 106 -> 28; 107 -> 144; 108 -> 152; 109 -> 199
      110 -> 93; 111 -> 134; 112 -> 3; 113 -> 96; 114 -> 22; 115 -> 230; 116 -> 140; 117 -> 60; 118 -> 92; 119 -> 214
      120 -> 41; 121 -> 238; 122 -> 204; 123 -> 49; 124 -> 124; 125 -> 112; 126 -> 225; 127 -> 12; 128 -> 118; 129 -> 46
      130 -> 51; 131 -> 98; 132 -> 23; 133 -> 103; 134 -> 104; 135 -> 64; 136 -> 172; 137 -> 85; 138 -> 141; 139 -> 67
      140 -> 219; 141 -> 20; 142 -> 232; 143 -> 156; 144 -> 121; 145 -> 83; 146 -> 176; 147 -> 155; 148 -> 200; 149 -> 187
      150 -> 228; 151 -> 130; 152 -> 99; 153 -> 247; 154 -> 212; 155 -> 188; 156 -> 208; 157 -> 207; 158 -> 108; 159 -> 87
      160 -> 138; 161 -> 10; 162 -> 224; 163 -> 33; 164 -> 201; 165 -> 2; 166 -> 44; 167 -> 50; 168 -> 194; 169 -> 59
      170 -> 120; 171 -> 183; 172 -> 248; 173 -> 53; 174 -> 137; 175 -> 61; 176 -> 125; 177 -> 9; 178 -> 184; 179 -> 129
      180 -> 136; 181 -> 32; 182 -> 114; 183 -> 4; 184 -> 215; 185 -> 236; 186 -> 73; 187 -> 17; 188 -> 81; 189 -> 84
      190 -> 255; 191 -> 237; 192 -> 198; 193 -> 173; 194 -> 166; 195 -> 148; 196 -> 40; 197 -> 116; 198 -> 113; 199 -> 246
      200 -> 34; 201 -> 123; 202 -> 91; 203 -> 179; 204 -> 142; 205 -> 252; 206 -> 167; 207 -> 206; 208 -> 160; 209 -> 100
      210 -> 169; 211 -> 78; 212 -> 95; 213 -> 181; 214 -> 25; 215 -> 211; 216 -> 195; 217 -> 80; 218 -> 192; 219 -> 62
      220 -> 82; 221 -> 251; 222 -> 72; 223 -> 209; 224 -> 193; 225 -> 102; 226 -> 26; 227 -> 150; 228 -> 203; 229 -> 146
      230 -> 71; 231 -> 16; 232 -> 202; 233 -> 162; 234 -> 157; 235 -> 89; 236 -> 149; 237 -> 245; 238 -> 170; 239 -> 244
      240 -> 94; 241 -> 253; 242 -> 54; 243 -> 240; 244 -> 58; 245 -> 227; 246 -> 35; 247 -> 196; 248 -> 231; 249 -> 223
      250 -> 168; 251 -> 75; 252 -> 68; 253 -> 29; 254 -> 133
      else -> 101
    }

    // Decrypts a pooled string lazily and caches the result.
    private fun decryptString(index: Int, seed: Int, key: Int): String {
      // The slot is the XOR of index, key and a constant, kept to 16 bits. Callers must pick
      // arguments that land in 0..55, or the array access throws.
      val slot = (index xor key xor 0x5238) and 0xffff
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        // Both starting keys subtract the same shift from a byte of seed xor key, wrapping into
        // 0..255. For example, a low byte of 10 with shift 30 gives -20, which becomes 236.
        val shift = substitution(chars[0].code and 0xff)
        val mixed = seed xor key
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) oddKey += 256
        // Even and odd positions use separate running keys. After each character is decoded, its
        // key is rotated right by 3 bits within a byte and XORed with that decoded character.
        // Rotating 1 gives 32, so every output depends on all earlier characters of the same
        // parity.
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
          } else {
            chars[j] = (chars[j].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
          }
        }
        // Interned and stored, so later calls for the same slot skip decoding and return this same
        // instance.
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }
  }

  private val meter: Meter
  private val sentBytesCounter: LongCounter
  private val receivedBytesCounter: LongCounter

  init {
    // toInt keeps only the low 32 bits of the long; this one key is shared by every decryptString
    // call in init outside the handlers.
    val key = 17560231174125L.toInt()
    meter = TelemetryManager.getMeter(RDCT)
    // sentBytesCounter counts bytes read from the local socket and forwarded out;
    // receivedBytesCounter counts bytes that arrive on toDestinationSocket. Each name and unit
    // comes from the pool.
    sentBytesCounter = meter.counterBuilder(decryptString(-1890160470 - -(-25299 and 0xFFFF), 1890160470 - (-17748 and 0xFFFF), key))
      .setUnit(decryptString(-1890160470 - -(-25300 and 0xFFFF), -1890160470 - -(-14683 and 0xFFFF), key)).build()
    receivedBytesCounter = meter.counterBuilder(decryptString(-1890160470 - -(-25305 and 0xFFFF), 1890160470 - (-10038 and 0xFFFF), key))
      .setUnit(decryptString(-1890160470 - -(-25306 and 0xFFFF), 1890160470 - (-4949 and 0xFFFF), key)).build()

    val portNumber = rdPort.portNumber
    logger.info(decryptString(-1890160470 - -(-25303 and 0xFFFF), -1890160470 - -(-13181 and 0xFFFF), key) + portNumber)

    // Only logs state changes at debug level; nothing here reacts to the state otherwise.
    rdPort.rdPortState.advise(lifetime) {
      val handlerKey = 76245349619111L.toInt()
      logger.debug {
        decryptString(1090109190 + (-14153 and 0xFFFF), -1090240260 - -(-822 and 0xFFFF), handlerKey) +
        rdPort.rdPortState.valueOrNull?.readable()
      }
    }

    // One scheduler per port, bound to the instance lifetime, is handed to every connection of
    // this port in monitorConnection.
    val portLifetimedScheduler = SingleThreadScheduler(lifetime,
      decryptString(-1890160470 - -(-25304 and 0xFFFF), -1890160470 - -(-26250 and 0xFFFF), key) + rdPort.portNumber)

    // The handler runs once per entry in the connection map and gets a lifetime that ends when
    // that entry goes away or the outer lifetime ends.
    rdPort.connections.view(lifetime) { connectionLifetime, localPortNumber, rdConnection ->
      val handlerKey = 1839894956731L.toInt()
      logger.debug {
        decryptString(1648991670 - 17682, -1648991670 - -30475, handlerKey) + rdConnection.connectionId +
        decryptString(1648991670 - 17675, -1648991670 - -(-27420 and 0xFFFF), handlerKey) + rdConnection.clientInitiatedPortNumber
      }

      val portNumber = rdPort.portNumber
      val connectionId = rdConnection.connectionId

      // Each connection needs its own thread because monitorConnection blocks in its read loop
      // until the socket ends. As a daemon thread, it does not keep the JVM running.
      thread(isDaemon = true,
             name = decryptString(1648991670 - 17676, 1648991670 - 11435, handlerKey) + portNumber +
                    decryptString(1648991670 - 17697, -1648991670 - -22170, handlerKey) + connectionId) {
        val threadKey = 75298406753832L.toInt()
        logger.info(decryptString(-959956680 - -(-1285 and 0xFFFF), -959825610 + -(-4062 and 0xFFFF), threadKey) + rdConnection.connectionId)
        monitorConnection(connectionLifetime, rdPort, rdConnection, portLifetimedScheduler)
      }

      // Termination is only logged here; closing the socket and ending the read loop rely on the
      // connection lifetime passed to monitorConnection.
      connectionLifetime.onTermination {
        val terminationKey = 115500128583065L.toInt()
        logger.debug {
          decryptString(-131987490 - -(-6233 and 0xFFFF), -131987490 - -(-31005 and 0xFFFF), terminationKey) + rdConnection.connectionId
        }
      }
    }
  }

  /**
   * Steps run in a fixed order: attach the scheduler, connect, tie the socket to the lifetime, set
   * the timeout, register handlers, signal ready, pump reads, then fire both destination shutdown
   * signals.
   */
  private fun monitorConnection(lifetime: Lifetime, rdPort: RdForwardedPort, connection: RdConnection, portScheduler: IScheduler) {
    val key = 111479281951106L.toInt()
    val portNumber = rdPort.portNumber

    connection.setScheduler(portScheduler)

    val connectionId = connection.connectionId
    // If the connect fails, both destination shutdown signals fire so the other side learns this
    // end has no socket. The method then returns without ever firing ready.
    val acceptedSocket = try {
      Socket(InetAddress.getLoopbackAddress(), portNumber)
    } catch (e: IOException) {
      logger.warn(decryptString(-889178880 - -16050, -889178880 - -6009, key) + portNumber +
                  decryptString(-889178880 - -16051, -889178880 - -12079, key) + connectionId, e)

      connection.destinationSocketInputShutdown.fire(Unit)
      connection.destinationSocketOutputShutdown.fire(Unit)

      return
    }
    // Ties the socket to the connection lifetime so that ending the connection also releases the
    // socket.
    lifetime.onTermination(acceptedSocket)

    logger.debug {
      decryptString(-889178880 - -16048, -889178880 - 2254, key) + portNumber +
      decryptString(-889178880 - -16049, -889178880 - 74, key) + connectionId
    }

    run {
      // A value of zero or less leaves the socket's default of waiting forever. A positive value
      // makes an idle read throw SocketTimeoutException, which ends the read loop.
      val timeoutMs = Registry.intValue(decryptString(-889178880 - -16054, 889178880 - 13922, key))
      if (timeoutMs > 0) acceptedSocket.soTimeout = timeoutMs
    }

    // The peer's input side has shut, so this side stops writing. The socket is closed only if
    // reading had already been shut as well. Failures are logged and never rethrown.
    connection.acceptedConnectionSocketInputShutdown.advise(lifetime) {
      val handlerKey = 89891203590832L.toInt()
      try {
        logger.debug {
          decryptString(1833013950 + (-6683 and 0xFFFF), -1833013950 + -(-25505 and 0xFFFF), handlerKey) + portNumber +
          decryptString(1833013950 + (-6682 and 0xFFFF), -1833013950 + -(-25378 and 0xFFFF), handlerKey) + connectionId
        }
        acceptedSocket.shutdownOutput()
        if (acceptedSocket.isInputShutdown) {
          logger.debug {
            decryptString(1833013950 + (-6681 and 0xFFFF), -1833013950 + -(-17147 and 0xFFFF), handlerKey) + portNumber +
            decryptString(1833013950 + (-6680 and 0xFFFF), 1833013950 + (-31234 and 0xFFFF), handlerKey) + connectionId
          }
          acceptedSocket.close()
        }
      }
      catch (e: Throwable) {
        logger.warn(decryptString(1833013950 + (-6679 and 0xFFFF), -1833013950 + -(-11333 and 0xFFFF), handlerKey) + portNumber +
                    decryptString(1833013950 + (-6680 and 0xFFFF), 1833013950 + (-31234 and 0xFFFF), handlerKey) + connectionId, e)
      }
    }

    // Mirror of the handler above: reading is shut, and the socket closes only if writing was
    // already shut.
    connection.acceptedConnectionSocketOutputShutdown.advise(lifetime) {
      val handlerKey = 66614144456732L.toInt()
      try {
        logger.debug {
          decryptString(-798347370 - -23166, -798347370 - -(-12452 and 0xFFFF), handlerKey) + portNumber +
          decryptString(-798347370 - -23156, -798347370 - -(-17798 and 0xFFFF), handlerKey) + connectionId
        }
        acceptedSocket.shutdownInput()
        if (acceptedSocket.isOutputShutdown) {
          logger.debug {
            decryptString(-798347370 - -23167, 798347370 - (-25327 and 0xFFFF), handlerKey) + portNumber +
            decryptString(-798347370 - -23156, -798347370 - -(-17798 and 0xFFFF), handlerKey) + connectionId
          }
          acceptedSocket.close()
        }
      }
      catch (e: Throwable) {
        logger.warn(decryptString(-798347370 - -23168, -798347370 - -(-31206 and 0xFFFF), handlerKey) + portNumber +
                    decryptString(-798347370 - -23156, -798347370 - -(-17798 and 0xFFFF), handlerKey) + connectionId, e)
      }
    }

    // Bytes are counted before the write, so a write that then fails is still counted. A failed
    // write fires destinationSocketOutputShutdown so the other side stops sending.
    connection.toDestinationSocket.advise(lifetime) { debugTrafficInfo: DebugTrafficInfo ->
      val handlerKey = 4634698186064L.toInt()
      try {
        receivedBytesCounter.add(debugTrafficInfo.bytes.size.toLong())
        logger.trace {
          decryptString(428467830 - 14106, -428467830 - -25930, handlerKey) + debugTrafficInfo.counter +
          decryptString(428467830 - 14105, 428467830 - 578, handlerKey) + connectionId
        }
        acceptedSocket.getOutputStream().write(debugTrafficInfo.bytes)
      }
      catch (e: IOException) {
        logger.debug(decryptString(428467830 - 14104, 428467830 - 440, handlerKey) + portNumber +
                     decryptString(428467830 - 14128, 428467830 - 5914, handlerKey) + connectionId, e)
        connection.destinationSocketOutputShutdown.fire(Unit)
      }
    }

    logger.debug {
      decryptString(-889178880 - -16055, -889178880 - -5591, key) + connection.clientInitiatedPortNumber +
      decryptString(-889178880 - -16052, -889178880 - -8572, key) + rdPort.rdPortState.valueOrNull?.socketAddress?.port +
      decryptString(-889178880 - -16053, -889178880 - -11938, key) + portNumber +
      decryptString(-889178880 - -16042, -889178880 - 12276, key) + connectionId
    }

    // Fired only after every handler above is registered.
    connection.ready.fire(Unit)

    var counter = 0
    // 4 shl 20 is 4,194,304 bytes; this one buffer is reused by every read on this connection.
    val readBuffer = ByteArray(4 shl 20)
    while (lifetime.isAlive) {
      try {
        logger.trace { decryptString(-889178880 - -16043, 889178880 + 8951, key) + connectionId }
        val readBytes = acceptedSocket.getInputStream().read(readBuffer)

        // A return of -1 means the local end closed its output, which ends forwarding normally.
        if (readBytes == -1) {
          logger.debug { decryptString(-889178880 - -16040, -889178880 - -6362, key) + connectionId }
          break
        }

        // A read into a non-empty buffer blocks until at least one byte arrives, so a zero count
        // is treated as an error that ends the loop.
        if (readBytes == 0) {
          logger.error(decryptString(-889178880 - -16041, 889178880 - 3028, key) + connectionId)
          break
        }

        // A partial read is copied into an exactly sized array; for example, 1000 bytes read gives
        // a 1000-byte copy. A read that fills the whole buffer passes readBuffer itself.
        val writeBuffer = if (readBytes < readBuffer.size) {
          val buffer = ByteArray(readBytes)
          System.arraycopy(readBuffer, 0, buffer, 0, readBytes)
          buffer
        } else {
          readBuffer
        }

        sentBytesCounter.add(writeBuffer.size.toLong())

        logger.trace {
          decryptString(-889178880 - -16046, -889178880 - 10495, key) + counter +
          decryptString(-889178880 - -16047, 889178880 + 4719, key) + writeBuffer.size +
          decryptString(-889178880 - -16044, 889178880 - 14115, key) + connectionId
        }

        // counter starts at 0 and numbers each forwarded chunk of this connection in order.
        connection.toServerSocket.fire(DebugTrafficInfo(counter, writeBuffer))
        counter++
      }
      catch (e: SocketTimeoutException) {
        logger.debug {
          decryptString(-889178880 - -16045, -889178880 - -9466, key) + acceptedSocket.soTimeout +
          decryptString(-889178880 - -16034, -889178880 - 13240, key) + connectionId
        }
        break
      }
      catch (e: SocketException) {
        // Falls back to pooled text when the exception has no message.
        val message = e.message ?: decryptString(-889178880 - -16035, 889178880 + 2500, key)
        logger.warn(decryptString(-889178880 - -16032, 889178880 + 620, key) + e.javaClass +
                    decryptString(-889178880 - -16033, -889178880 - -14006, key) + message +
                    decryptString(-889178880 - -16038, -889178880 - -11550, key) + connectionId)
        break
      }
      catch (e: IOException) {
        logger.warn(decryptString(-889178880 - -16039, -889178880 - -10361, key) + connectionId, e)
        break
      }
      catch (t: Throwable) {
        logger.warn(decryptString(-889178880 - -16036, 889178880 + 3310, key) + connectionId, t)
        break
      }
    }

    logger.debug {
      decryptString(-889178880 - -16037, -889178880 - -6599, key) + connectionId +
      decryptString(-889178880 - -16026, -889178880 - 12418, key) + lifetime.isAlive
    }
    // Whatever ended the loop, both destination shutdown signals fire so the other side stops
    // sending and receiving for this connection.
    connection.destinationSocketInputShutdown.fire(Unit)
    connection.destinationSocketOutputShutdown.fire(Unit)
  }
}
