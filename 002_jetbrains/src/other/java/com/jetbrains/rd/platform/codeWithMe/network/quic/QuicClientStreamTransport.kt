/*
 * Runs the client side of a single QUIC connection to one peer over a shared datagram socket,
 * using the quiche native library through JNA. The constructor subscribes to the socket, creates
 * the quiche connection and starts one high-priority daemon thread; that thread alone calls quiche
 * for receiving, timers, stream reads and writes, and packet output. Other threads exchange data
 * with it only through queues: socket callbacks fill the incoming-datagram queue, callers fill
 * toSendQueue, and payloads read from streams land in receivedQueue. Any enqueue that needs prompt
 * handling also adds to wakeupQueue, which cuts short the thread's timed wait. Connection progress
 * is published through a state holder whose transitions are logged.
 */
package com.jetbrains.rd.platform.codeWithMe.network.quic

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.quiche.stubs.quiche_recv_info
import com.jetbrains.quiche.stubs.quiche_send_info
import com.jetbrains.rd.platform.codeWithMe.connection.ClosedState
import com.jetbrains.rd.platform.codeWithMe.connection.ConnectedState
import com.jetbrains.rd.platform.codeWithMe.connection.ConnectingState
import com.jetbrains.rd.platform.codeWithMe.connection.ConnectionStateHolder
import com.jetbrains.rd.platform.codeWithMe.connection.FailedState
import com.jetbrains.rd.platform.codeWithMe.network.IDatagramSocketWrapper
import com.jetbrains.rd.platform.codeWithMe.util.ThreadUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.adviseWithPrev
import com.jetbrains.rd.util.string.printToString
import com.ochafik.lang.jnaerator.runtime.NativeSize
import com.sun.jna.Memory
import com.sun.jna.Pointer
import com.sun.jna.ptr.LongByReference
import com.sun.jna.ptr.PointerByReference
import java.io.IOException
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.time.Duration
import java.util.Arrays
import java.util.concurrent.BlockingDeque
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.random.Random

/**
 * Shared by all instances; every message is prefixed with the instance's name so interleaved
 * connections can be told apart.
 */
private val logger = Logger.getInstance(QuicClientStreamTransport::class.java)

/**
 * The lifetime bounds both the socket subscriptions and the worker thread, and idleTimeout is
 * passed into the quiche configuration.
 */
internal class QuicClientStreamTransport(
  private val lifetime: Lifetime,
  private val localSocket: IDatagramSocketWrapper,
  private val peer: InetSocketAddress,
  private val hostName: String,
  private val idleTimeout: Duration
) : QuicStreamTransport() {
  // Fixed string prefix plus the peer address, used as the prefix of every log line and
  // thread-related message.
  override val name = decodeString(-2071037070 - 64499, 2071168140 - 42600, 65552014718316L) + peer

  // Native quiche connection handle, created in the constructor before the thread starts and freed
  // by the thread on each of its exit paths.
  private val connection: PointerByReference
  // Moves from connecting to connected once the handshake completes, then to closed; a handshake
  // that ends without completing, a send error or any other throwable yields FailedState.
  private val myConnectionState = ConnectionStateHolder()
  override val connected get() = myConnectionState

  // Written from socket callbacks and drained only by the QUIC thread, so quiche never sees
  // concurrent calls.
  private val socketReceivedDatagrams = LinkedBlockingQueue<Pair<InetSocketAddress, ByteArray>>()
  // Each element is one chunk copied out of a stream read; each chunk is trimmed to the bytes
  // actually read.
  override val receivedQueue: BlockingDeque<ByteArray> = LinkedBlockingDeque()
  override val toSendQueue: BlockingDeque<ByteArray> = LinkedBlockingDeque()
  // Used only as a signal: the values are ignored, and an element just makes the thread's timed
  // poll return early.
  override val wakeupQueue: BlockingDeque<Boolean> = LinkedBlockingDeque()

  // Converted once and reused for quiche_connect and for every receive-info structure.
  private val localSockAddress = localSocket.localAddress.quicheSockAddr
  private val peerSockAddr = peer.quicheSockAddr

  init {
    // Logs each state transition with the previous value, until the lifetime ends.
    myConnectionState.adviseWithPrev(lifetime) { prev, new -> logger.info(describeStateChange(prev.asNullable, new)) }

    // Only datagrams whose source is the peer are queued; each one also posts a wakeup so the
    // thread feeds it to quiche without waiting out the timer.
    localSocket.adviseOnSpecificAddressPackets(lifetime, peer) { datagramBytes ->
      if (logger.isTraceEnabled) logger.trace(name + decodeString(-1381215660 - 3183, 1381215660 + 12297, 47599741308870L) + peer.printToString() + decodeString(-1381215660 - 3182, 1381215660 + 20215, 47599741308870L) + datagramBytes.size)
      socketReceivedDatagrams.add(peer to datagramBytes)
      wakeupQueue.add(true)
    }

    // Datagrams from any other address are traced and otherwise dropped.
    localSocket.adviseOnRemainingPackets(lifetime) { address, datagramBytes ->
      if (logger.isTraceEnabled) logger.trace(name + decodeString(1365225120 + 8388, 1365225120 - 5516, 19994437977419L) + address.printToString() + decodeString(1365225120 + 8395, -1365225120 + 9422, 19994437977419L) + datagramBytes.size)
    }

    // Pre-posted wakeup so the first loop pass runs immediately and sends the handshake packets
    // quiche_connect prepared.
    wakeupQueue.add(true)

    // Must happen before the thread starts, because quicThread reads connection from its first
    // iteration.
    connection = quicConnection()

    val thread = thread(
      isDaemon = true,
      name = decodeString(-2071037070 - 64502, 2071168140 - 61642, 65552014718316L) + peer,
      priority = Thread.MAX_PRIORITY
    ) {
      quicThread()
    }

    // The thread itself only notices a dead lifetime after its poll returns, either on a wakeup or
    // when the quiche timer expires.
    lifetime.onTermination {
      if (logger.isTraceEnabled) logger.trace(name + decodeString(-511566210 + 58804, -511435140 - 60793, 50465354239518L))
      ThreadUtil.gracefullyJoinThread(thread)
    }
  }

  // Builds a fresh 16-byte random destination connection ID and a config with common options, the
  // idle timeout and the protocol list, then asks quiche to start a client handshake to hostName
  // between the local and peer addresses.
  private fun quicConnection(): PointerByReference {
    val dcid = Random.nextBytes(16)

    val config = QuicheConfig()
    config.setCommonSensibleOptions(idleTimeout)
    config.setSupportedProtocols(
      decodeString(-1902481050 - 50063, -1902481050 - 56604, 101346440767430L),
      decodeString(-1902481050 - 50062, -1902481050 - 36968, 101346440767430L)
    )

    return Quiche.library.quiche_connect(
      hostName,
      dcid, NativeSize(dcid.size.toLong()),
      localSockAddress.quicheSockAddr, localSockAddress.nativeSize,
      peerSockAddr.quicheSockAddr, peerSockAddr.nativeSize,
      config.pointer
    )
  }

  // Event loop: wait, feed received datagrams, run timers, update state, drain readable streams,
  // queue outgoing stream data, then flush packets; a pass ends only when quiche reports nothing
  // more to send or a break exits the loop.
  private fun quicThread() {
    // One key shared by every string lookup in this method.
    val key = 55539293609247L
    // Stream ID 4 has its two low bits clear, which in QUIC marks a client-initiated bidirectional
    // stream; all outgoing data goes there.
    val streamId = 4L

    // Native scratch memory backing the send-info structure passed to quiche_conn_send, cleared on
    // every exit path.
    val memory = Memory(512)

    try {
      // One 64 KiB buffer reused both for stream reads and for outgoing packets, so each use
      // copies out the bytes it needs before the buffer is overwritten.
      val out = ByteBuffer.allocate(65536)
      // One-byte flag quiche sets when a stream read reaches the peer's FIN.
      val isStreamFin = ByteBuffer.allocate(1)

      logger.info(name + decodeString(1071497250 - 10527, 1071497250 + 11492, key))

      loop@ while (myConnectionState.value !is FailedState) {
        if (myConnectionState.value == ClosedState) break

        if (logger.isTraceEnabled) logger.trace(name + decodeString(1071497250 - 10528, -1071497250 + 8864, key) + Quiche.library.quiche_conn_timeout_as_millis(connection) + decodeString(1071497250 - 10525, -1071497250 + 14120, key))
        // quiche reports a negative value when no timer is armed; the wait is then capped at
        // 1_000_000_000 ns, one second, so lifetime changes are still noticed.
        val waitNanos = Quiche.library.quiche_conn_timeout_as_nanos(connection).let { if (it < 0) 1_000_000_000L else it }
        wakeupQueue.poll(waitNanos, TimeUnit.NANOSECONDS)
        // Rechecked after the wait because the lifetime or the state may have changed while the
        // thread was blocked.
        if (lifetime.isNotAlive || myConnectionState.value is FailedState || myConnectionState.value is ClosedState) {
          logger.info(name + decodeString(1071497250 - 10526, 1071497250 + 12970, key) + myConnectionState.value + decodeString(1071497250 - 10523, -1071497250 + 12790, key) + lifetime.isAlive)
          break
        }

        // (Re)read incoming packets
        while (true) {
          // Drains everything queued so far in one pass; datagrams arriving meanwhile are handled
          // now or on the next pass thanks to their wakeup.
          val receivedDgram = socketReceivedDatagrams.poll() ?: break
          if (logger.isTraceEnabled) logger.trace(name + decodeString(1071497250 - 10524, 1071497250 - 11404, key) + receivedDgram.first.printToString() + decodeString(1071497250 - 10505, -1071497250 + 9938, key) + QuicheCommon.toNativeSize(receivedDgram.second.size))
          // Built from the stored peer address rather than receivedDgram.first; only datagrams
          // from the peer are ever queued, so the two match.
          val recvInfo = quiche_recv_info(
            peerSockAddr.quicheSockAddr, peerSockAddr.size(),
            localSockAddress.quicheSockAddr, localSockAddress.size()
          )
          val read = Quiche.library.quiche_conn_recv(connection, ByteBuffer.wrap(receivedDgram.second), QuicheCommon.toNativeSize(receivedDgram.second.size), recvInfo).toLong()
          // An exception raised here or in any other quiche step lands in the Throwable handler,
          // which sets FailedState and frees the connection.
          QuicheCommon.assertQuicheError(decodeString(1071497250 - 10506, 1071497250 - 13021, key), read)
        }

        // Called on every pass, whether or not the wait actually timed out.
        Quiche.library.quiche_conn_on_timeout(connection)

        if (myConnectionState.value == ConnectingState) {
          val established = QuicheCommon.toBoolean(Quiche.library.quiche_conn_is_established(connection))
          if (logger.isTraceEnabled) logger.trace(name + decodeString(1071497250 - 10503, -1071497250 + 1020, key) + established)
          if (established) {
            myConnectionState.set(ConnectedState)
          }
        }

        // A close while connected is a normal end; a close before the handshake finished is
        // reported as a failure wrapped in QuicTimeoutException.
        if (QuicheCommon.toBoolean(Quiche.library.quiche_conn_is_closed(connection))) {
          when (myConnectionState.value) {
            ConnectedState -> {
              myConnectionState.set(ClosedState)
              break@loop
            }
            ConnectingState -> {
              myConnectionState.set(FailedState(QuicTimeoutException(decodeString(1071497250 - 10504, 1071497250 - 2269, key))))
              break@loop
            }
            else -> {
            }
          }
        }

        // The readable-stream iterator is native memory and is freed in the finally even when a
        // read throws.
        if (ConnectionStateHolder.isActive(myConnectionState)) {
          val iter = Quiche.library.quiche_conn_readable(connection)
          try {
            while (true) {
              val stream = LongByReference()
              if (!QuicheCommon.toBoolean(Quiche.library.quiche_stream_iter_next(iter, stream))) break

              // Reads at most out.capacity() (65536) bytes per call, and each read becomes its own
              // element of receivedQueue.
              val length = Quiche.library.quiche_conn_stream_recv(connection, stream.value, out, QuicheCommon.toNativeSize(out.capacity()), isStreamFin).toLong()
              QuicheCommon.assertQuicheError(decodeString(1071497250 - 10501, -1071497250 + 8894, key), length)

              if (logger.isTraceEnabled) logger.trace(name + decodeString(1071497250 - 10502, -1071497250 - 6092, key) + stream.value + " " + length + decodeString(1071497250 - 10499, -1071497250 + 5983, key))

              receivedQueue.add(Arrays.copyOf(out.array(), length.toInt()))

              // A FIN from the peer closes the whole connection. The inner break only leaves the
              // read loop, so the send phase below still flushes the close packets before the next
              // pass stops at the ClosedState check.
              if (QuicheCommon.toBoolean(isStreamFin.get(0))) {
                logger.info(name + decodeString(1071497250 - 10500, 1071497250 + 15328, key))
                val closeResult = Quiche.library.quiche_conn_close(connection, QuicheCommon.toByte(true), 0L, Pointer.NULL, QuicheCommon.toNativeSize(0))
                if (closeResult < 0) logger.warn(decodeString(1071497250 - 10513, 1071497250 + 13863, key) + QuicheCommon.getQuicheErrorName(closeResult))
                myConnectionState.set(ClosedState)
                break
              }
            }
          }
          finally {
            Quiche.library.quiche_stream_iter_free(iter)
          }
        }

        // Stream data may be queued once the handshake is done or while early data is allowed;
        // packets are flushed below in either case.
        val isEstablished = QuicheCommon.toBoolean(Quiche.library.quiche_conn_is_established(connection))
        val isInEarlyData = QuicheCommon.toBoolean(Quiche.library.quiche_conn_is_in_early_data(connection))
        if (logger.isTraceEnabled) logger.trace(name + decodeString(1071497250 - 10514, 1071497250 - 5948, key) + isEstablished + decodeString(1071497250 - 10511, 1071497250 + 11686, key) + isInEarlyData)

        if (isEstablished || isInEarlyData) {
          // Send data out
          var messageToSend: ByteArray? = toSendQueue.poll()
          while (messageToSend != null) {
            // Sent with fin false, so the stream stays open for later messages.
            val sent = Quiche.library.quiche_conn_stream_send(connection, streamId, messageToSend, QuicheCommon.toNativeSize(messageToSend.size), QuicheCommon.toByte(false)).toLong()
            // Done means no flow-control room: the whole message goes back to the head of the
            // queue and the loop stops for this pass.
            if (QuicheCommon.isQuicheErrDone(sent)) {
              if (logger.isTraceEnabled) logger.trace(decodeString(1071497250 - 10512, -1071497250 - 6390, key) + messageToSend.size)
              addToSendQueue(messageToSend)
              break
            }
            QuicheCommon.assertQuicheError(decodeString(1071497250 - 10509, -1071497250 - 13884, key), sent)

            if (sent > messageToSend.size) {
              throw IOException(decodeString(1071497250 - 10510, 1071497250 - 14013, key) + sent + decodeString(1071497250 - 10507, 1071497250 + 4022, key) + messageToSend.size)
            }

            // Example: a 100-byte message with sent = 60 re-queues the last 40 bytes at the head;
            // with sent = 0 the whole message is re-queued and the loop stops instead of spinning.
            if (sent < messageToSend.size) {
              if (logger.isTraceEnabled) logger.trace(name + decodeString(1071497250 - 10508, 1071497250 + 10381, key) + sent + decodeString(1071497250 - 10489, 1071497250 - 9223, key) + messageToSend.size)
              addToSendQueue(messageToSend.copyOfRange(sent.toInt(), messageToSend.size))
              if (sent == 0L) break
            }

            messageToSend = toSendQueue.poll()
          }
        }

        // Send new packets until quiche has nothing more to send
        while (true) {
          // Resets the position so quiche writes from offset 0 each time.
          out.rewind()
          if (logger.isTraceEnabled) logger.trace(name + decodeString(1071497250 - 10490, 1071497250 + 84, key) + out.capacity() + decodeString(1071497250 - 10487, 1071497250 + 9745, key) + out.printToString())
          val written = Quiche.library.quiche_conn_send(connection, out, QuicheCommon.toNativeSize(out.capacity()), quiche_send_info(memory)).toLong()

          if (logger.isTraceEnabled) logger.trace(name + decodeString(1071497250 - 10488, 1071497250 + 2401, key) + written + decodeString(1071497250 - 10485, -1071497250 - 12736, key))

          // Done is the normal way this pass ends: no more packets are pending, so control returns
          // to the outer loop's wait.
          if (QuicheCommon.isQuicheErrDone(written)) {
            continue@loop
          }
          QuicheCommon.assertQuicheError(decodeString(1071497250 - 10486, 1071497250 - 2201, key), written)

          if (logger.isTraceEnabled) logger.trace(name + decodeString(1071497250 - 10483, -1071497250 - 8284, key) + written + decodeString(1071497250 - 10484, -1071497250 + 9888, key))
          try {
            if (logger.isTraceEnabled) logger.trace(name + decodeString(1071497250 - 10497, -1071497250 + 9879, key) + written + decodeString(1071497250 - 10498, 1071497250 - 13098, key) + localSocket.localAddress.printToString() + decodeString(1071497250 - 10495, 1071497250 + 2073, key) + peer.printToString())
            // Only the first written bytes form the datagram; the copy frees out for the next
            // quiche_conn_send.
            localSocket.send(out.array().copyOf(written.toInt()), peer)
          }
          catch (e: IOException) {
            logger.warn(name + decodeString(1071497250 - 10494, 1071497250 + 14285, key) + e.message, e)
            // A socket failure is fatal to the connection; the loop ends and the connection is
            // freed after it.
            myConnectionState.set(FailedState(e))
            break@loop
          }
        }
      }
    }
    catch (e: InterruptedException) {
      try {
        logger.info(name + decodeString(1071497250 - 10492, 1071497250 - 14480, key))
      }
      finally {
        Quiche.library.quiche_conn_free(connection)
        memory.clear()
        logger.info(name + decodeString(1071497250 - 10473, 1071497250 + 6686, key))
      }
      return
    }
    catch (e: Throwable) {
      try {
        logger.warn(name + decodeString(1071497250 - 10474, -1071497250 - 14556, key) + e.message, e)
        myConnectionState.set(FailedState(e))
      }
      finally {
        Quiche.library.quiche_conn_free(connection)
        memory.clear()
        logger.info(name + decodeString(1071497250 - 10473, 1071497250 + 6686, key))
      }
      return
    }

    // Normal exit after ClosedState, FailedState or a dead lifetime; the state is left as it was.
    Quiche.library.quiche_conn_free(connection)
    memory.clear()
    logger.info(name + decodeString(1071497250 - 10491, 1071497250 - 996, key))
  }

  // Putting data at the head preserves byte order on the single stream, because the re-queued data
  // was taken from the head.
  private fun addToSendQueue(data: ByteArray) {
    // put the data back at the head of the queue and wake up the QUIC thread
    toSendQueue.addFirst(data)
    wakeupQueue.add(true)
  }

  companion object {
    /**
     * Cycled by position modulo 7 while unpacking each chunk.
     */
    private val chunkKeys = intArrayOf(42, 17, 94, 53, 98, 124, 81)

    /**
     * 256 entries indexed by the low byte of a stored string's first character; the value is
     * subtracted from both per-string key bytes.
     */
    private val decodeTable = intArrayOf(
      38, 51, 156, 65, 115, 187, 211, 166, 47, 90, 8, 21, 237, 60, 255, 107,
      53, 162, 44, 61, 24, 104, 193, 170, 160, 86, 92, 20, 209, 18, 186, 203,
      32, 78, 45, 56, 108, 145, 46, 192, 253, 2, 198, 142, 112, 14, 130, 173,
      103, 196, 132, 123, 210, 74, 11, 68, 13, 232, 242, 249, 147, 15, 201, 33,
      191, 241, 181, 146, 153, 230, 19, 223, 137, 144, 37, 250, 168, 219, 251, 81,
      245, 233, 239, 158, 122, 58, 10, 178, 175, 246, 228, 234, 9, 224, 244, 127,
      151, 109, 77, 238, 25, 199, 185, 126, 72, 200, 67, 31, 30, 207, 129, 49,
      135, 172, 106, 165, 64, 48, 5, 120, 26, 39, 213, 87, 89, 36, 215, 133,
      95, 140, 179, 134, 52, 131, 182, 164, 35, 216, 125, 69, 59, 157, 57, 28,
      155, 174, 194, 88, 110, 154, 41, 73, 3, 100, 75, 124, 79, 248, 229, 139,
      98, 152, 27, 183, 227, 221, 190, 76, 99, 50, 180, 217, 70, 252, 101, 102,
      143, 118, 113, 97, 202, 96, 23, 222, 85, 121, 148, 189, 136, 212, 205, 240,
      208, 167, 82, 71, 218, 40, 128, 236, 29, 159, 171, 117, 225, 91, 161, 188,
      141, 34, 0, 169, 66, 149, 150, 254, 105, 163, 235, 43, 6, 206, 22, 54,
      195, 16, 177, 93, 197, 17, 7, 220, 111, 84, 243, 204, 176, 80, 226, 138,
      12, 4, 114, 184, 55, 119, 1, 62, 231, 83, 42, 94, 116, 247, 63, 214
    )

    /**
     * Filled once by the companion init; decodeString reads one slot per call.
     */
    private val encodedStrings: Array<String?>
    /**
     * Lazily filled cache, so each slot is decoded at most once and the interned result is reused
     * afterwards.
     */
    private val decodedStrings: Array<String?>

    /**
     * Walks each blob as a series of chunks, XORing every character with a fixed byte for that
     * blob and a chunkKeys entry; the character right after a chunk gives the next chunk's length.
     */
    init {
      // Unpacks the length-prefixed chunks of the two string blobs
      val strings = arrayOfNulls<String>(59)
      var count = 0
      var data = ""
      var dataLength = data.length
      var chunkLength = 8
      var pos = -1
      var secondPart = false
      while (true) {
        val xorKey = if (secondPart) 79 else 57
        pos++
        val chars = data.substring(pos, pos + chunkLength).toCharArray()
        var index = 0
        do {
          chars[index] = (chars[index].code xor (xorKey xor chunkKeys[index % 7])).toChar()
          index++
        } while (index < chars.size)
        strings[count++] = String(chars).intern()
        pos += chunkLength
        if (pos < dataLength) {
          chunkLength = data[pos].code
          continue
        }
        if (secondPart) break
        data = ""
        dataLength = data.length
        chunkLength = 33
        pos = -1
        secondPart = true
      }
      encodedStrings = strings
      decodedStrings = arrayOfNulls(59)
    }

    /**
     * Computes a slot from id and the low 32 bits of key, then decodes that slot on first use with
     * two rolling key bytes, one for even and one for odd positions, both derived from seed and
     * the table.
     */
    private fun decodeString(id: Int, seed: Int, key: Long): String {
      val keyBits = key.toInt()
      val index = (id xor keyBits xor 0x4a16) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        val tableKey = decodeTable[chars[0].code and 0xff]
        val mixed = seed xor keyBits
        // Subtraction wraps into 0..255, for example 10 - 30 gives -20 and then 236.
        var evenKey = (mixed and 0xff) - tableKey
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixed and 0xffff) ushr 8) - tableKey
        if (oddKey < 0) oddKey += 256
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // Rotates the 8-bit key right by 3 and mixes in the just-decoded character, for
            // example a key of 1 becomes 32 before the XOR, so each character depends on all
            // before it.
            evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }
}
