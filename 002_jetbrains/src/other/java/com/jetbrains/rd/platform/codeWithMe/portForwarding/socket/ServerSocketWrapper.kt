/*
 * Listens on a local TCP port for an RdForwardedPort and relays each accepted client connection
 * through an RdConnection. start binds the server socket according to the port strategy, records
 * the bound address in rdPort.rdPortState and starts an accept thread; changeListeningSocket
 * replaces that socket with one on another port. Each accepted socket gets a nested lifetime, a
 * reader thread that pushes client bytes into toDestinationSocket, and subscriptions that write
 * toServerSocket bytes back and react to half-closes. Connections are added to and removed from
 * rdPort.connections through invokeLater, and ending the outer lifetime closes the server socket
 * and, through nested lifetimes, every connection. Log text, metric names and registry keys come
 * from decodeString.
 */
package com.jetbrains.rd.platform.codeWithMe.portForwarding.socket

import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.remoteDev.tracing.RDCT
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.DebugTrafficInfo
import com.jetbrains.codeWithMe.model.PortStrategy
import com.jetbrains.codeWithMe.model.RdConnection
import com.jetbrains.codeWithMe.model.RdForwardedPort
import com.jetbrains.codeWithMe.model.RdPortState
import com.jetbrains.codeWithMe.model.RdSocketAddress
import com.jetbrains.codeWithMe.model.SocketState
import com.jetbrains.rd.platform.codeWithMe.portForwarding.utils.readable
import com.jetbrains.rd.platform.codeWithMe.portForwarding.utils.setScheduler
import com.jetbrains.rd.platform.codeWithMe.portForwarding.utils.toRdSocketAddress
import com.jetbrains.rd.platform.codeWithMe.portForwarding.utils.toSocketAddress
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.reactive.valueOrThrow
import com.jetbrains.rd.util.threading.SingleThreadScheduler
import io.opentelemetry.api.metrics.LongCounter
import java.io.IOException
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.UUID
import kotlin.concurrent.thread

/**
 * Owns one listening ServerSocket and its accept thread at a time; both are replaced together by
 * changeListeningSocket, and the outer lifetime governs the whole object.
 */
class ServerSocketWrapper(private val lifetime: Lifetime, val rdPort: RdForwardedPort, uniqueId: String) {
  /**
   * Short tag appended to metric names; take returns the whole id when it has fewer than seven
   * characters.
   */
  private val name = uniqueId.take(7)
  private val meter = TelemetryManager.getMeter(RDCT)
  /**
   * Counts bytes read from the local client and forwarded onward; incremented only by the reader
   * thread in monitorOneConnection.
   */
  private val sentBytesCounter: LongCounter = run {
    val counterName = decodeString(302509560 - 42865, 302509560 - 41340, 133461511303618L.toInt()) + name
    meter.counterBuilder(counterName).setUnit(decodeString(302509560 - 42872, 302509560 - 29162, 133461511303618L.toInt())).build()
  }
  /**
   * Counts bytes that arrive through toServerSocket and are written to the local client.
   */
  private val receivedBytesCounter: LongCounter = run {
    val counterName = decodeString(302509560 - 42871, 302509560 - 36524, 133461511303618L.toInt()) + name
    meter.counterBuilder(counterName).setUnit(decodeString(302509560 - 42870, 302509560 - 28469, 133461511303618L.toInt())).build()
  }

  /**
   * Set by start and changeListeningSocket; read through the serverSocket and trafficThread
   * getters, which fail until start has run.
   */
  private var _serverSocket: ServerSocket? = null
  private var _trafficThread: Thread? = null

  init {
    // Closing the server socket makes a blocked accept throw SocketException, which ends the
    // accept loop. If start never ran, the getter throws and the catch below only logs a warning.
    lifetime.onTermination {
      val seed = 112526574734410L.toInt()
      if (logger.isDebugEnabled) logger.debug(decodeString(1568383620 + 55442, 1568383620 + 50544, seed), null)
      try {
        if (!serverSocket.isClosed)
          serverSocket.close()
      }
      catch (e: Throwable) {
        logger.warn(e)
      }
    }
  }


  /**
   * Registry integer used as accept timeout in milliseconds; only values above zero are applied,
   * so zero or negative leaves accept blocking indefinitely.
   */
  private fun getAcceptTimeout(): Int = Registry.intValue(decodeString(-284028690 - 44573, -284028690 - 60793, 43357978940816L.toInt()))
  /**
   * Registry integer used as the read timeout of each client socket; applied only when positive.
   */
  private fun getClientConnectionTimeout(): Int = Registry.intValue(decodeString(-487449330 - 38413, -487449330 - 19326, 51063353651279L.toInt()))

  private val serverSocket : ServerSocket
    get() {
      // error throws IllegalStateException, so any use before start fails fast instead of acting
      // on a null socket.
      return _serverSocket ?: error(decodeString(-2080736250 + 19043, 2080736250 - 4053, 99013961806118L.toInt()))
    }

  private val trafficThread : Thread
    get() {
      return _trafficThread ?: error(decodeString(-1112653230 + 12846, 1112653230 + 11898, 23696447226828L.toInt()))
    }


  /**
   * Order matters: createListeningSocket sets rdPortState before returning, and
   * createListeningThread reads rdPortState.valueOrThrow for the thread name, so the thread must
   * be built after the socket.
   */
  fun start() {
    val seed = 25181214326984L.toInt()
    _serverSocket = createListeningSocket()
    _trafficThread = createListeningThread(serverSocket)
    logger.info(decodeString(178910550 + 33327, -178910550 - 9922, seed) + rdPort.rdPortState.valueOrThrow.readable() + decodeString(178910550 + 33324, -178910550 - 23154, seed) + rdPort.portNumber)

    trafficThread.start()
  }


  /**
   * The new socket and thread are created before the old socket is closed, so a failed bind throws
   * here and leaves the current socket listening. Closing the old socket makes its accept thread
   * hit SocketException and exit.
   */
  fun changeListeningSocket(newPort: Int) {
    val newSocket = createNewSocket(newPort)
    val newTrafficThread = createListeningThread(newSocket)

    serverSocket.close()
    _serverSocket = newSocket
    _trafficThread = newTrafficThread

    // Publishes the actual bound address on the application thread; ModalityState.any lets it run
    // even while a modal dialog is open.
    application.invokeLater({
      rdPort.rdPortState.set(RdPortState(SocketState.LISTENING, (serverSocket.localSocketAddress as InetSocketAddress).toRdSocketAddress(), null))
    }, ModalityState.any())

    trafficThread.start()
  }

  /**
   * Binds to the given port with no port strategy applied; a busy port throws IOException to the
   * caller. The host is taken from the current state, with a fixed fallback when no state or
   * address exists.
   */
  private fun createNewSocket(port: Int): ServerSocket {
    val seed = 53470529551402L.toInt()
    val newSocket = ServerSocket()
    newSocket.reuseAddress = true

    if (getAcceptTimeout() > 0)
      newSocket.soTimeout = getAcceptTimeout()


    val host = rdPort.rdPortState.valueOrNull?.socketAddress?.toSocketAddress()?.address ?: Inet4Address.getByName(decodeString(1813353450 - 51337, 1813353450 - 57921, seed))

    val listeningSocketAddress = InetSocketAddress(host, port)
    // Backlog of 1000 pending connections. A port of 0 lets the operating system choose a free
    // port.
    newSocket.bind(listeningSocketAddress, 1000)

    return newSocket
  }

  /**
   * Tries the desired address first, or the fallback host with rdPort.portNumber, and only on
   * IOException consults portStrategy. On success the state is LISTENING at exactly the desired
   * address.
   */
  private fun createListeningSocket(): ServerSocket {
    val seed = 56648264577380L.toInt()
    val strategy = rdPort.portStrategy
    val firstTryDesiredAddress = rdPort.desiredSocketAddress ?: RdSocketAddress(decodeString(-1940884560 - 11652, 1940884560 + 11969, seed), rdPort.portNumber)

    val newSocket = ServerSocket()
    newSocket.reuseAddress = true

    if (getAcceptTimeout() > 0)
      newSocket.soTimeout = getAcceptTimeout()

    var originalEx: IOException? = null
    try {
      newSocket.bind(firstTryDesiredAddress.toSocketAddress(), 1000)
      rdPort.rdPortState.set(RdPortState(SocketState.LISTENING, firstTryDesiredAddress, null))
      return newSocket
    }
    catch (ex: IOException) {
      // desired socket address/port is busy
      originalEx = ex
    }

    // when covers both PortStrategy values, so the function either returns a bound socket or
    // throws.
    when (strategy) {
      PortStrategy.ERROR_WHEN_BUSY -> {
        newSocket.close()
        // The socket is closed before rethrowing so a failed port leaves no open handle.
        throw originalEx
      }
      PortStrategy.REASSIGN_WHEN_BUSY -> {
        val originalAddress = firstTryDesiredAddress.toSocketAddress().address
        // Port 0 asks the system for any free port on the same host; for example, if the desired
        // port is taken, the socket binds to whatever port the system picks, and the state records
        // that port read back from localSocketAddress, not the requested one.
        newSocket.bind(InetSocketAddress(originalAddress, 0), 1000)
        rdPort.rdPortState.set(RdPortState(SocketState.LISTENING, RdSocketAddress(originalAddress.hostAddress, (newSocket.localSocketAddress as InetSocketAddress).port), null))
        return newSocket
      }
    }
  }


  /**
   * Sets up relaying for one accepted client socket. It does no blocking I/O itself, so the accept
   * thread resumes quickly; actual reading waits for the ready signal.
   */
  private fun monitorOneConnection(clientSocket: Socket) {
    val seed = 73690997304766L.toInt()
    val portNumber = rdPort.portNumber
    // Random id shared by the RdConnection and all log lines for this connection.
    val guid = UUID.randomUUID().toString()

    if (logger.isDebugEnabled) {
      logger.debug(decodeString(2051507640 + 38194, -2051507640 - 34424, seed) + clientSocket.port + decodeString(2051507640 + 38195, 2051507640 + 60442, seed) + rdPort.rdPortState.valueOrThrow.readable() + decodeString(2051507640 + 38195, 2051507640 + 60442, seed) + portNumber + decodeString(2051507640 + 38196, -2051507640 - 44279, seed) + guid, null)
    }

    // The read timeout makes the reader thread's read throw SocketTimeoutException, which ends
    // reading for this connection.
    if (getClientConnectionTimeout() > 0) {
      clientSocket.soTimeout = getClientConnectionTimeout()
    }

    // Nested in the wrapper's lifetime: ending the wrapper ends every connection, while ending one
    // connection leaves the server socket open.
    val connectionLifetimeDef = lifetime.createNested()
    val connectionLifetime = connectionLifetimeDef.lifetime
    // Scheduler bound to the connection lifetime and handed to the connection through
    // setScheduler.
    val scheduler = SingleThreadScheduler(connectionLifetime, decodeString(2051507640 + 38197, 2051507640 + 46788, seed) + portNumber)

    val newConnection = RdConnection(guid, clientSocket.port).apply {
      setScheduler(scheduler)
    }

    // Each message from the other side is written to the client. An IOException ends the
    // connection lifetime, whose termination handler then closes the client socket.
    newConnection.toServerSocket.advise(connectionLifetime) {
      val seed = 55422217229516L.toInt()
      if (logger.isTraceEnabled) {
        logger.trace(decodeString(40762770 - 23035, -40762770 + 1599, seed) + it.counter + decodeString(40762770 - 23038, -40762770 + 29561, seed) + it.bytes.size + decodeString(40762770 - 23040, -40762770 + 17193, seed) + guid)
      }


      try {
        // The counter is incremented before the write, so bytes are counted even when the write
        // then fails.
        receivedBytesCounter.add(it.bytes.size.toLong())
        clientSocket.getOutputStream().write(it.bytes)
      }
      catch (ex: IOException) {
        logger.warn(decodeString(40762770 - 23037, 40762770 - 24102, seed) + guid)
        connectionLifetimeDef.terminate()
      }
    }

    // When this signal fires, the client socket stops sending. The connection ends only once both
    // directions are shut down or the socket is closed, so a half-closed stream can still flow the
    // other way.
    newConnection.destinationSocketInputShutdown.advise(connectionLifetime) {
      val seed = 132017445543719L.toInt()
      if (logger.isDebugEnabled) {
        logger.debug(decodeString(1259189490 - 3250, -1259189490 + 12625, seed) + portNumber + decodeString(1259189490 - 3193, -1259189490 + 878, seed) + guid, null)
      }

      try {
        clientSocket.shutdownOutput()
        if (clientSocket.isInputShutdown || clientSocket.isClosed) {
          if (logger.isDebugEnabled) {
            logger.debug(decodeString(1259189490 - 3247, 1259189490 + 2817, seed) + portNumber + decodeString(1259189490 - 3193, -1259189490 + 878, seed) + guid, null)
          }
          connectionLifetimeDef.terminate()
        }
      }
      catch (t: Throwable) {
        logger.warn(decodeString(1259189490 - 3248, -1259189490 + 5996, seed) + portNumber + decodeString(1259189490 - 3193, -1259189490 + 878, seed) + guid, t)
      }
    }

    // Mirror of the handler above: stops reading from the client, and ends the connection when
    // output is also shut down or the socket is closed.
    newConnection.destinationSocketOutputShutdown.advise(connectionLifetime) {
      val seed = 14303733512442L.toInt()
      if (logger.isDebugEnabled) {
        logger.debug(decodeString(-1492363020 - 35164, 1492363020 + 47757, seed) + portNumber + decodeString(-1492363020 - 35152, 1492363020 + 33429, seed) + guid, null)
      }

      try {
        clientSocket.shutdownInput()
        if (clientSocket.isOutputShutdown || clientSocket.isClosed) {
          if (logger.isDebugEnabled) {
            logger.debug(decodeString(-1492363020 - 35163, -1492363020 - 37150, seed) + portNumber + decodeString(-1492363020 - 35152, 1492363020 + 33429, seed) + guid, null)
          }
          connectionLifetimeDef.terminate()
        }
      }
      catch (t: Throwable) {
        logger.warn(decodeString(-1492363020 - 35162, 1492363020 + 38668, seed) + portNumber + decodeString(-1492363020 - 35152, 1492363020 + 33429, seed) + guid, t)
      }
    }

    // Runs once per connection, whether ended by an error, both half-closes or the outer lifetime.
    // Close failures are logged, and removal from rdPort.connections happens on the application
    // thread.
    connectionLifetime.onTermination {
      val seed = 71408313290263L.toInt()
      if (logger.isDebugEnabled) {
        logger.debug(decodeString(-187036890 + 28240, 187036890 - 13500, seed) + clientSocket.port + decodeString(-187036890 + 28188, -187036890 + 1877, seed) + rdPort.rdPortState.valueOrThrow.readable() + decodeString(-187036890 + 28188, -187036890 + 1877, seed) + portNumber + decodeString(-187036890 + 28195, 187036890 - 21902, seed) + guid, null)
      }

      try {
        if (logger.isDebugEnabled)
          logger.debug(decodeString(-187036890 + 28243, 187036890 - 22396, seed) + guid, null)
        if (!clientSocket.isClosed) {
          if (logger.isTraceEnabled)
            logger.trace(decodeString(-187036890 + 28242, 187036890 - 19907, seed) + guid)
          clientSocket.close()
        }
      }
      catch (e: Throwable) {
        logger.error(e)
      }

      application.invokeLater {
        rdPort.connections.remove(newConnection)
      }
    }


    val readerThreadName = decodeString(2051507640 + 38198, 2051507640 + 39227, seed) + guid
    // Created unstarted and as a daemon so an open connection never keeps the JVM alive; it is
    // started from the ready handler below.
    val thread = thread(start = false, isDaemon = true, name = readerThreadName) {
      val seed = 49844225224097L.toInt()
      // Sequential number per connection, starting at 0, attached to every forwarded chunk.
      var messageId = 0
      logger.debug(decodeString(-1129823400 + 55157, 1129692330 + 62345, seed) + readerThreadName + decodeString(-1129823400 + 55156, 1129692330 + 51473, seed))

      // The lifetime is checked only between reads; a read that is blocking ends when the socket
      // is closed or the read timeout expires.
      while (connectionLifetime.isAlive) {
        try {
          if (logger.isTraceEnabled) logger.trace(decodeString(-1129823400 + 55155, 1129692330 + 59993, seed) + guid)

          // A full buffer is forwarded without copying, so a fresh array each iteration keeps
          // every forwarded array distinct.
          val byteArray = ByteArray(4096)
          val bytesRead = clientSocket.getInputStream().read(byteArray)

          // -1 means the client finished sending; leaving the loop fires the input-shutdown signal
          // below.
          if (bytesRead == -1) {
            if (logger.isDebugEnabled)
              logger.debug(decodeString(-1129823400 + 55154, 1129823400 - 55239, seed) + guid, null)
            break
          }
          // A blocking read into a non-empty buffer returns at least one byte, so 0 is treated as
          // an error.
          if (bytesRead == 0) {
            logger.error(decodeString(-1129823400 + 55153, 1129823400 - 53903, seed) + guid)
            break
          }

          // Example: 100 bytes read gives a 100-element copy; a full 4096-byte read sends the
          // buffer itself.
          val bytes = if (bytesRead < byteArray.size) {
            byteArray.copyOf(bytesRead)
          }
          else {
            byteArray
          }

          sentBytesCounter.add(bytes.size.toLong())

          if (logger.isTraceEnabled) {
            logger.trace(decodeString(-1129823400 + 55152, 1129692330 + 50903, seed) + messageId + decodeString(-1129823400 + 55167, -1129823400 + 54153, seed) + bytes.size + decodeString(-1129823400 + 55207, 1129823400 - 49070, seed) + guid)
          }

          newConnection.toDestinationSocket.fire(DebugTrafficInfo(messageId, bytes))
          messageId++
        }
        catch (timeout: SocketTimeoutException) {
          // Read timeout expired, stop reading
          if (logger.isDebugEnabled) {
            logger.debug(decodeString(-1129823400 + 55166, -1129823400 + 61219, seed) + clientSocket.soTimeout + decodeString(-1129823400 + 55165, -1129692330 - 63307, seed) + guid, null)
          }
          break
        }
        catch (throwable: IOException) {
          logger.warn(decodeString(-1129823400 + 55163, 1129823400 - 62718, seed) + throwable.javaClass + decodeString(-1129823400 + 55162, 1129823400 - 52954, seed) + (throwable.message ?: decodeString(-1129823400 + 55164, -1129692330 - 52196, seed)) + decodeString(-1129823400 + 55161, -1129692330 - 61640, seed) + guid)
          break
        }
        catch (throwable: Throwable) {
          logger.error(decodeString(-1129823400 + 55160, -1129692330 - 50318, seed) + guid, throwable)
          break
        }
      }

      if (logger.isDebugEnabled)
        logger.debug(decodeString(-1129823400 + 55175, -1129692330 - 50434, seed) + guid, null)

      // Signal that no more data will come from the client socket
      newConnection.acceptedConnectionSocketInputShutdown.fire(Unit)

      // If the client socket is already closed, also signal that its output is shut down
      if (clientSocket.isClosed) {
        if (logger.isDebugEnabled)
          logger.debug(decodeString(-1129823400 + 55174, -1129823400 + 57836, seed) + guid, null)
        newConnection.acceptedConnectionSocketOutputShutdown.fire(Unit)
      }

      logger.debug(decodeString(-1129823400 + 55173, -1129692330 - 63581, seed) + readerThreadName + decodeString(-1129823400 + 55172, -1129692330 - 61073, seed))
    }

    // Start the reading thread only once the connection is ready
    newConnection.ready.advise(connectionLifetime) {
      val seed = 24717847785692L.toInt()
      if (logger.isDebugEnabled) {
        logger.debug(decodeString(-311029110 + 46364, 311029110 - 33678, seed) + guid, null)
      }
      // Thread.start throws IllegalThreadStateException if called twice, so ready is expected to
      // fire at most once per connection.
      thread.start()
    }

    if (logger.isDebugEnabled) {
      logger.debug(decodeString(2051507640 + 38199, 2051507640 + 63977, seed) + clientSocket.port + decodeString(2051507640 + 38195, 2051507640 + 60442, seed) + rdPort.rdPortState.valueOrThrow.readable() + decodeString(2051507640 + 38195, 2051507640 + 60442, seed) + portNumber + decodeString(2051507640 + 38184, -2051507640 - 32099, seed) + guid, null)
    }

    // All subscriptions above are already in place before the connection is added to
    // rdPort.connections.
    application.invokeLater({
      rdPort.connections.add(newConnection)
    }, ModalityState.any())
  }

  /**
   * Returns an unstarted daemon accept thread bound to the given socket. Its name reads
   * rdPortState.valueOrThrow, so the state must already be set.
   */
  private fun createListeningThread(socket : ServerSocket) : Thread{
    val seed = 1520733292572L.toInt()
    val portNumber = rdPort.portNumber
    val listeningThreadName = decodeString(-314830140 - 54145, 314830140 + 48331, seed) + rdPort.rdPortState.valueOrThrow.readable() + decodeString(-314830140 - 54139, -314830140 - 48724, seed) + portNumber
    return thread(name = listeningThreadName, isDaemon = true, start = false)  {
      val seed = 103056481355157L.toInt()
      logger.info(decodeString(1258927350 - 33288, -1258927350 + 45771, seed) + rdPort.rdPortState.valueOrThrow.readable() + decodeString(1258927350 - 33334, 1258927350 - 23293, seed) + portNumber)

      // Accept timeouts wake the loop periodically so it can notice the lifetime ending;
      // SocketTimeoutException is therefore swallowed.
      while (lifetime.isAlive) {
        try {
          val serverConnectionSocket = socket.accept()
          // A socket accepted while the lifetime was ending is closed at once instead of being
          // relayed.
          if (lifetime.isAlive) {
            if (logger.isTraceEnabled) {
              logger.trace(decodeString(1258927350 - 33289, 1258927350 - 20588, seed) + serverConnectionSocket.port + decodeString(1258927350 - 33334, 1258927350 - 23293, seed) + rdPort.rdPortState.valueOrThrow.readable() + decodeString(1258927350 - 33334, 1258927350 - 23293, seed) + portNumber)
            }

            monitorOneConnection(serverConnectionSocket)
          }
          else {
            if (logger.isTraceEnabled)
              logger.trace(decodeString(1258927350 - 33290, -1258927350 + 19758, seed))
            serverConnectionSocket.close()
          }
        }
        catch (ex: SocketTimeoutException) {
          // pass
        }
        catch (ex: SocketException) {
          // Thrown when the socket is closed by lifetime termination or changeListeningSocket; the
          // loop stops.
          logger.warn(decodeString(1258927350 - 33379, 1258927350 - 16248, seed), ex)
          break
        }
        catch (e: Throwable) {
          logger.error(e)
          break
        }
      }
      // Closes the socket if the loop exited some other way, so the port is released whenever this
      // thread ends.
      try {
        if (!socket.isClosed)
          socket.close()
      }
      catch (e: Throwable) {
        logger.warn(e)
      }

      logger.info(decodeString(1258927350 - 33380, -1258927350 + 38545, seed) + rdPort.rdPortState.valueOrThrow.readable() + decodeString(1258927350 - 33334, 1258927350 - 23293, seed) + portNumber)
    }
  }

  companion object {
    /**
     * Encoded entries filled by the init block; decodedStrings caches decoded results at the same
     * index.
     */
    private val encodedStrings: Array<String?>
    private val decodedStrings: Array<String?>
    val logger: Logger

    /**
     * Builds the table from two blobs, each with its own key and first chunk length. After each
     * chunk, the next character gives the length of the following chunk, until the blob's end;
     * then the second blob is read and the loop stops.
     */
    init {
      // Reads the length-prefixed chunks of the string table
      val strings = arrayOfNulls<String>(67)
      var count = 0
      var blob = ""
      var blobLength = blob.length
      var chunkLength = 8
      var position = -1
      var blobKey = 120
      var secondBlob = false
      while (true) {
        position++
        val chunk = blob.substring(position, position + chunkLength)
        strings[count++] = decodeChunk(chunk, blobKey)
        position += chunkLength
        if (position < blobLength) {
          chunkLength = blob[position].code
          continue
        }
        if (secondBlob) break
        blob = ""
        blobLength = blob.length
        chunkLength = 23
        position = -1
        blobKey = 19
        secondBlob = true
      }
      encodedStrings = strings
      decodedStrings = arrayOfNulls(67)
      logger = Logger.getInstance(ServerSocketWrapper::class.java)
    }

    /**
     * XORs each character with key xor a mask that repeats every 7 positions; for example index 8
     * uses 8 % 7 = 1, so mask 57. The do-while reads chars[0] first, so the chunk must not be
     * empty.
     */
    private fun decodeChunk(chunk: String, key: Int): String {
      val chars = chunk.toCharArray()
      var index = 0
      do {
        val mask = when (index % 7) {
          0 -> 48
          1 -> 57
          2 -> 79
          3 -> 16
          4 -> 100
          5 -> 102
          else -> 79
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
        index++
      } while (index < chars.size)
      return String(chars).intern()
    }

    // Decodes an entry of the string table on first use and caches it
    private fun decodeString(index: Int, key: Int, seed: Int): String {
      // The slot is index xor seed xor a constant, kept to 16 bits; it must fall below the table
      // size of 67, or the array access throws.
      val slot = (index xor seed xor 0xffffb746.toInt()) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        // The low byte of the first character selects an offset from this table.
        val offset = when (chars[0].code and 0xff) {
          0 -> 222; 1 -> 74; 2 -> 162; 3 -> 192; 4 -> 196; 5 -> 27; 6 -> 107; 7 -> 19
          8 -> 60; 9 -> 75; 10 -> 201; 11 -> 21; 12 -> 65; 13 -> 87; 14 -> 5; 15 -> 56
          16 -> 242; 17 -> 123; 18 -> 92; 19 -> 166; 20 -> 158; 21 -> 100; 22 -> 233; 23 -> 45
          24 -> 118; 25 -> 37; 26 -> 69; 27 -> 180; 28 -> 223; 29 -> 221; 30 -> 115; 31 -> 25
          32 -> 4; 33 -> 70; 34 -> 178; 35 -> 227; 36 -> 208; 37 -> 186; 38 -> 26; 39 -> 203
          40 -> 119; 41 -> 250; 42 -> 55; 43 -> 108; 44 -> 0; 45 -> 49; 46 -> 120; 47 -> 140
          48 -> 187; 49 -> 177; 50 -> 168; 51 -> 199; 52 -> 72; 53 -> 234; 54 -> 193; 55 -> 11
          56 -> 191; 57 -> 59; 58 -> 172; 59 -> 124; 60 -> 229; 61 -> 101; 62 -> 40; 63 -> 160
          64 -> 24; 65 -> 110; 66 -> 213; 67 -> 157; 68 -> 132; 69 -> 198; 70 -> 64; 71 -> 200
          72 -> 22; 73 -> 66; 74 -> 52; 75 -> 12; 76 -> 96; 77 -> 206; 78 -> 170; 79 -> 136
          80 -> 142; 81 -> 7; 82 -> 14; 83 -> 36; 84 -> 82; 85 -> 220; 86 -> 146; 87 -> 189
          88 -> 104; 89 -> 29; 90 -> 232; 91 -> 99; 92 -> 205; 93 -> 50; 94 -> 141; 95 -> 78
          96 -> 23; 97 -> 228; 98 -> 154; 99 -> 85; 100 -> 246; 101 -> 57; 102 -> 218; 103 -> 150
          104 -> 2; 105 -> 237; 106 -> 156; 107 -> 131; 108 -> 81; 109 -> 211; 110 -> 79; 111 -> 77
          112 -> 253; 113 -> 181; 114 -> 43; 115 -> 153; 116 -> 134; 117 -> 15; 118 -> 185; 119 -> 145
          120 -> 175; 121 -> 195; 122 -> 194; 123 -> 169; 124 -> 47; 125 -> 219; 126 -> 152; 127 -> 41
          128 -> 97; 129 -> 91; 130 -> 137; 131 -> 13; 132 -> 164; 133 -> 39; 134 -> 167; 135 -> 33
          136 -> 231; 137 -> 212; 138 -> 159; 139 -> 112; 140 -> 254; 141 -> 90; 142 -> 105; 143 -> 68
          144 -> 143; 145 -> 245; 146 -> 89; 147 -> 204; 148 -> 252; 149 -> 155; 150 -> 244; 151 -> 210
          152 -> 202; 153 -> 86; 154 -> 165; 155 -> 190; 156 -> 207; 157 -> 215; 158 -> 116; 159 -> 148
          160 -> 20; 161 -> 84; 162 -> 225; 163 -> 83; 164 -> 147; 165 -> 144; 166 -> 130; 167 -> 31
          168 -> 54; 169 -> 135; 170 -> 67; 171 -> 174; 172 -> 251; 173 -> 216; 174 -> 98; 175 -> 139
          176 -> 10; 177 -> 184; 178 -> 238; 179 -> 240; 180 -> 197; 181 -> 224; 182 -> 16; 183 -> 95
          184 -> 121; 185 -> 173; 186 -> 217; 187 -> 62; 188 -> 18; 189 -> 117; 190 -> 8; 191 -> 133
          192 -> 34; 193 -> 209; 194 -> 114; 195 -> 71; 196 -> 188; 197 -> 235; 198 -> 61; 199 -> 171
          200 -> 35; 201 -> 44; 202 -> 138; 203 -> 239; 204 -> 161; 205 -> 1; 206 -> 163; 207 -> 126
          208 -> 125; 209 -> 128; 210 -> 248; 211 -> 30; 212 -> 106; 213 -> 247; 214 -> 236; 215 -> 88
          216 -> 113; 217 -> 76; 218 -> 103; 219 -> 255; 220 -> 230; 221 -> 122; 222 -> 51; 223 -> 241
          224 -> 93; 225 -> 111; 226 -> 182; 227 -> 28; 228 -> 214; 229 -> 58; 230 -> 53; 231 -> 80
          232 -> 183; 233 -> 226; 234 -> 38; 235 -> 73; 236 -> 32; 237 -> 127; 238 -> 102; 239 -> 243
          240 -> 129; 241 -> 17; 242 -> 46; 243 -> 42; 244 -> 249; 245 -> 151; 246 -> 94; 247 -> 63
          248 -> 179; 249 -> 3; 250 -> 9; 251 -> 176; 252 -> 48; 253 -> 149; 254 -> 109
          else -> 6
        }
        // Example of the wrap below: with a low byte of 10 and an offset of 74, 10 - 74 = -64,
        // plus 256 gives 192.
        val mixed = key xor seed
        var evenKey = (mixed and 0xff) - offset
        if (evenKey < 0) {
          evenKey += 256
        }
        // The second byte of key xor seed, minus the same offset, seeds the key for odd positions.
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // Rotates the 8-bit key right by 3 and mixes in the character just produced, so each
            // later character depends on every earlier one at the same parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Interned and cached, so each slot is decoded only once.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }
}
