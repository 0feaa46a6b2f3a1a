/*
 * Finds the public address that a STUN server sees for a local datagram socket.
 * maintainStunServerConnection starts a daemon thread that keeps sending binding requests to one
 * server, and registers a packet handler that parses the replies and completes a future with the
 * mapped address. getStunnedAddress runs one such connection per server under a shared nested
 * lifetime and returns whichever address arrives first, or null. Log texts come from a string
 * table that is unpacked when the object loads and decoded on first use into a cache.
 */
package com.jetbrains.rd.platform.codeWithMe.network.quic

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.util.text.Formats
import com.jetbrains.rd.platform.codeWithMe.network.IDatagramSocketWrapper
import com.jetbrains.rd.platform.codeWithMe.util.ThreadUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive

import de.javawi.jstun.attribute.ChangeRequest
import de.javawi.jstun.attribute.MappedAddress
import de.javawi.jstun.attribute.MessageAttributeInterface
import de.javawi.jstun.header.MessageHeader
import de.javawi.jstun.header.MessageHeaderInterface

import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CompletableFuture

import kotlin.concurrent.thread

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.future.await
import kotlinx.coroutines.time.withTimeout

object StunConnector {
  // Key offsets for decoding the string table, selected by the first char of each encoded string
  private val stringShiftTable = intArrayOf(
    1, 92, 147, 98, 5, 75, 166, 203, 234, 193, 134, 80, 178, 124, 44, 6,
    222, 152, 229, 63, 219, 3, 252, 159, 180, 59, 242, 244, 16, 232, 34, 101,
    104, 103, 144, 199, 174, 40, 185, 211, 100, 233, 127, 11, 214, 216, 67, 246,
    141, 115, 155, 108, 176, 220, 29, 151, 136, 95, 248, 121, 0, 213, 205, 161,
    191, 55, 12, 182, 132, 195, 243, 142, 117, 71, 106, 163, 224, 150, 96, 228,
    139, 230, 210, 37, 238, 77, 198, 208, 245, 20, 61, 187, 145, 85, 45, 114,
    218, 56, 49, 30, 48, 200, 53, 215, 32, 223, 231, 206, 169, 82, 225, 47,
    227, 50, 14, 119, 64, 168, 239, 26, 249, 27, 247, 158, 194, 15, 21, 118,
    24, 73, 33, 51, 192, 110, 13, 123, 65, 8, 204, 83, 149, 10, 2, 164,
    129, 43, 201, 251, 128, 197, 171, 4, 137, 52, 66, 254, 250, 60, 179, 240,
    94, 162, 241, 189, 125, 138, 19, 148, 116, 102, 217, 113, 209, 196, 122, 89,
    237, 221, 23, 76, 78, 97, 184, 99, 87, 22, 17, 79, 190, 173, 57, 107,
    156, 70, 36, 177, 38, 160, 46, 7, 109, 88, 165, 41, 25, 120, 91, 207,
    186, 126, 74, 93, 154, 31, 153, 202, 235, 140, 181, 253, 9, 28, 69, 84,
    39, 175, 172, 212, 131, 188, 130, 226, 146, 133, 68, 135, 62, 255, 81, 170,
    42, 58, 143, 236, 183, 72, 112, 54, 18, 105, 35, 167, 111, 157, 86, 90
  )

  /**
   * Filled once at object initialisation; decodeString reads from it by slot and never writes to
   * it.
   */
  private val encodedStrings: Array<String?> = unpackStrings()

  /**
   * Holds each decoded entry by slot, so later calls for the same slot skip decoding.
   */
  private val decodedStrings = arrayOfNulls<String>(36)

  private val logger = Logger.getInstance(javaClass)

  fun maintainStunServerConnection(lifetime: Lifetime, socket: IDatagramSocketWrapper, stunTurnUrl: StunTurnUrl, pingDelay: Duration = Duration.ofSeconds(1)): CompletableFuture<InetSocketAddress> {
    // Each method uses its own key, taken from the low 32 bits of the long, and passes it to every
    // decodeString call it makes.
    val stringKey = 104183299373287L.toInt()
    val result = CompletableFuture<InetSocketAddress>()

    // The socket's local address is appended to the name, and the name is reused as the prefix of
    // several log lines.
    val threadName = decodeString(277651925, -277673190, stringKey) + socket.localAddress
    // Daemon, so a ping loop that is still running does not keep the JVM alive.
    val thread = thread(isDaemon = true, name = threadName) {
      val threadKey = 8843105891513L.toInt()
      try {
        logger.info(decodeString(-231789179, -231776483, threadKey) + stunTurnUrl)
        // A lookup failure here is caught by the outer Throwable handler and logged as an error,
        // and result is left uncompleted.
        val address = InetSocketAddress(InetAddress.getByName(stunTurnUrl.host), stunTurnUrl.portNotNull)

        // Checked after the possibly slow DNS lookup, so a lifetime that ended meanwhile sends
        // nothing.
        if (lifetime.isNotAlive) {
          logger.debug(threadName + decodeString(-231789180, 231797292, threadKey))
          return@thread
        }

        // The handler is registered before the first send, so an early reply still reaches it.
        // complete only takes effect once, so later replies leave the first address in place.
        addStunPacketsHandler(lifetime, socket, stunTurnUrl) { inetAddress ->
          result.complete(inetAddress)
        }

        // The request bytes are built once and resent unchanged on every iteration.
        val bindingRequest = MessageHeader(MessageHeaderInterface.MessageHeaderType.BindingRequest).apply {
          addMessageAttribute(ChangeRequest())
        }
        val data = bindingRequest.bytes
        // The loop keeps running after the future completes and only stops when the lifetime ends
        // or the thread is interrupted. Thread.interrupted also clears the flag.
        while (lifetime.isAlive && !Thread.interrupted()) {
          logger.trace {
            decodeString(-231789181, 231773656, threadKey) + stunTurnUrl.protocol.name +
            decodeString(-231789182, 231779232, threadKey) + socket.localAddress +
            decodeString(-231789183, 231779785, threadKey) + address
          }
          try {
            // A failed send is only logged at debug, and the loop tries again after the next
            // sleep.
            socket.send(data, address)
          }
          catch (t: Throwable) {
            logger.debug(
              decodeString(-231789184, -231798851, threadKey) + stunTurnUrl.protocol.name +
              decodeString(-231789153, 231799242, threadKey) + socket.localAddress +
              decodeString(-231789154, -231773529, threadKey) + address +
              decodeString(-231789155, 231793922, threadKey) + t.message, t)
          }
          // An interrupt during the sleep throws InterruptedException, which ends the loop through
          // the trace-level catch below.
          Thread.sleep(pingDelay.toMillis())
        }
      }
      catch (e: InterruptedException) {
        logger.trace { threadName + decodeString(-231789156, 231797307, threadKey) }
      }
      catch (t: Throwable) {
        logger.error(threadName + decodeString(-231789157, -231798950, threadKey) + t.message, t)
      }
    }

    // Ending the lifetime also removes the packet handler, since both are bound to it.
    lifetime.onTermination {
      ThreadUtil.gracefullyJoinThread(thread)
    }

    return result
  }

  /**
   * Returns null if no server answers within the timeout. With an empty server list, allOf
   * completes normally at once, so the call simply waits out the timeout and then returns null.
   */
  suspend fun getStunnedAddress(lifetime: Lifetime, servers: List<StunTurnUrl>, socket: IDatagramSocketWrapper, timeout: Duration = Duration.ofSeconds(4)): InetSocketAddress? {
    val stringKey = 64919290485037L.toInt()
    val firstRespondedServerFuture = CompletableFuture<InetSocketAddress?>()
    // Only used to report how many milliseconds the first answer took.
    val getStunnedAddressStartTime = System.currentTimeMillis()
    // Every ping thread and packet handler started below is bound to this nested lifetime, so the
    // finally block stops them all, whichever way the method exits.
    val nested = lifetime.createNested()
    try {
      val nestedLifetime = nested.lifetime

      val futures = arrayListOf<CompletableFuture<*>>()
      for (stunServer in servers) {
        logger.debug { decodeString(859815966, 859821895, stringKey) + stunServer }
        // All servers share the same socket, and each gets its own thread.
        val stunAddressFuture = maintainStunServerConnection(nestedLifetime, socket, stunServer)
        futures.add(stunAddressFuture.whenComplete { stunnedAddress, throwable ->
          val responseKey = 98041847111121L.toInt()
          logger.trace { decodeString(628622578, -628630241, responseKey) + stunnedAddress }
          // An exceptional result is logged and does not complete firstRespondedServerFuture.
          if (throwable != null) {
            logger.error("${decodeString(628622577, 628634260, responseKey)}$stunServer", throwable)
            return@whenComplete
          }

          logger.info(
            decodeString(628622576, -628646083, responseKey) + stunnedAddress +
            decodeString(628622591, 628633643, responseKey) + stunServer +
            decodeString(628622590, 628628351, responseKey) + (System.currentTimeMillis() - getStunnedAddressStartTime) +
            decodeString(628622589, -628631509, responseKey))
          // Only the first successful server sets the value. Later calls to complete are ignored,
          // although they are still logged at info.
          firstRespondedServerFuture.complete(stunnedAddress)
        })
      }

      // allOf completes exceptionally if any of the futures failed. Only then is null offered, and
      // it has no effect if an address already arrived.
      val allFutures = CompletableFuture.allOf(*futures.toTypedArray())
      allFutures.whenComplete { _, t ->
        if (t != null) {
          firstRespondedServerFuture.complete(null)
        }
      }

      val stunnedAddress = try {
        // This withTimeout takes a java.time.Duration and throws TimeoutCancellationException when
        // the time runs out, which is turned into null below.
        withTimeout(timeout) {
          firstRespondedServerFuture.await()
        }
      }
      catch (e: TimeoutCancellationException) {
        logger.info(decodeString(859815965, 859820879, stringKey) + Formats.formatDuration(timeout))
        null
      }
      // Null here means either a timeout or a failed server future.
      if (stunnedAddress == null) {
        logger.info(decodeString(859815964, 859828906, stringKey) + servers)
      }

      return stunnedAddress
    }
    finally {
      // Runs even if the await is cancelled, so no ping thread outlives the query.
      nested.terminate()
    }
  }

  private fun addStunPacketsHandler(lifetime: Lifetime, socketWrapper: IDatagramSocketWrapper, stunTurnUrl: StunTurnUrl, handler: (InetSocketAddress) -> Unit) {
    // Captured by the callback, so only the first mapped address from this server is logged at
    // info and later ones at trace.
    var loggedMappedAddress = false
    // Only packets from the server's resolved address reach this callback. The host is resolved
    // again here, separately from the ping thread.
    socketWrapper.adviseOnSpecificAddressPackets(lifetime, InetSocketAddress(InetAddress.getByName(stunTurnUrl.host), stunTurnUrl.portNotNull)) { packetBytes ->
      val packetKey = 132217671210395L.toInt()
      val bindingResponse = MessageHeader(MessageHeaderInterface.MessageHeaderType.BindingResponse)
      try {
        bindingResponse.parseAttributes(packetBytes)
      } catch (t: Throwable) {
        logger.warn(
          decodeString(1397951665, -1397948629, packetKey) + stunTurnUrl.protocol.name +
          decodeString(1397951664, -1397966167, packetKey) + stunTurnUrl.host +
          decodeString(1397951673, 1397958264, packetKey) + t.message, t)

        return@adviseOnSpecificAddressPackets
      }

      // A response without a MappedAddress attribute is ignored and not logged.
      val mappedAddress = bindingResponse.getMessageAttribute(MessageAttributeInterface.MessageAttributeType.MappedAddress) as? MappedAddress
        ?: return@adviseOnSpecificAddressPackets
      val finalAddress = InetSocketAddress(mappedAddress.address.inetAddress, mappedAddress.port)
      if (!loggedMappedAddress) {
        logger.info(decodeString(1397951628, 1397959892, packetKey) + stunTurnUrl.protocol.name +
                    decodeString(1397951631, -1397972449, packetKey) + finalAddress)
        loggedMappedAddress = true
      }
      else {
        logger.trace {
          decodeString(1397951666, 1397963714, packetKey) + stunTurnUrl.protocol.name +
          decodeString(1397951629, 1397969399, packetKey) + finalAddress
        }
      }

      // Called for every valid response, not just the first one.
      handler(finalAddress)
    }
  }

  // Unpacks the length-prefixed, XOR-masked string blocks into the encoded string table
  private fun unpackStrings(): Array<String?> {
    // The mask is XORed with the block key and repeats every 7 characters of each string.
    val masks = intArrayOf(28, 39, 124, 35, 89, 127, 16)
    val strings = arrayOfNulls<String>(36)
    var count = 0
    // The first string of each block has a fixed length. After that, each length is the character
    // that follows the previous string.
    for ((packed, firstLength, blockKey) in listOf(Triple("", 8, 31), Triple("", 9, 8))) {
      var position = -1
      var length = firstLength
      while (true) {
        position++
        val chars = packed.substring(position, position + length).toCharArray()
        for (index in chars.indices) {
          chars[index] = (chars[index].code xor (blockKey xor masks[index % 7])).toChar()
        }
        // The count runs on across both blocks, so entries from the second block follow those from
        // the first in one table.
        strings[count++] = String(chars).intern()
        position += length
        if (position >= packed.length) break
        // The loop then increments position to skip this length character before reading the next
        // string.
        length = packed[position].code
      }
    }
    return strings
  }

  // Decodes the table entry chosen by slotSeed and methodKey, caching the result
  private fun decodeString(slotSeed: Int, keySeed: Int, methodKey: Int): String {
    // The slot comes from the low 16 bits of the seed XOR the method key XOR a fixed constant.
    val slot = (slotSeed xor methodKey xor 0x5936) and 0xffff
    decodedStrings[slot]?.let { return it }
    val chars = encodedStrings[slot]!!.toCharArray()
    // The shift is chosen by the low byte of the first encoded character, which is read before any
    // character is decoded.
    val shift = stringShiftTable[chars[0].code and 0xff]
    val keyBits = keySeed xor methodKey
    var evenKey = (keyBits and 0xff) - shift
    // Adding 256 keeps the key in the range 0..255 after subtracting the shift.
    if (evenKey < 0) {
      evenKey += 256
    }
    var oddKey = ((keyBits and 0xffff) ushr 8) - shift
    if (oddKey < 0) {
      oddKey += 256
    }
    for (index in chars.indices) {
      if (index % 2 == 0) {
        chars[index] = (chars[index].code xor evenKey).toChar()
        // After each character, its key rotates right by 3 within a byte and is XORed with the
        // character just decoded. Even and odd positions keep separate keys.
        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[index].code) and 0xff
      }
      else {
        chars[index] = (chars[index].code xor oddKey).toChar()
        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[index].code) and 0xff
      }
    }
    val decoded = String(chars).intern()
    decodedStrings[slot] = decoded
    return decoded
  }
}
