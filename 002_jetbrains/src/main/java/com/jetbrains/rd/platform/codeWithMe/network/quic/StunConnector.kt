/*
 * Finds the socket's public address by sending STUN binding requests to several STUN/TURN servers
 * and returning the first mapped address any of them reports. getStunnedAddress starts one
 * maintainStunServerConnection per server under a nested lifetime. Each of those runs a daemon
 * thread that resends a binding request every pingDelay, while addStunPacketsHandler parses that
 * server's replies and completes the per-server future. Terminating the nested lifetime stops
 * every ping loop and packet subscription.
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

  private val logger: Logger = Logger.getInstance(javaClass)

  suspend fun getStunnedAddress(
    lifetime: Lifetime,
    servers: List<StunTurnUrl>,
    socket: IDatagramSocketWrapper,
    timeout: Duration = Duration.ofSeconds(4)
  ): InetSocketAddress? {
    // Only the first complete call takes effect, so the fastest responding server decides the
    // result and later ones are ignored.
    val firstRespondedServerFuture = CompletableFuture<InetSocketAddress>()

    val getStunnedAddressStartTime = System.currentTimeMillis()

    // Threads and packet subscriptions live on this nested lifetime; the finally block terminates
    // it whether the call succeeded, timed out or was cancelled.
    val nestedDefinition = lifetime.createNested()
    try {
      val nestedLifetime = nestedDefinition.lifetime
      servers.map { stunServer ->
        logger.debug { "Starting connection with STUN/TURN: $stunServer" }
        maintainStunServerConnection(nestedLifetime, socket, stunServer).whenComplete { stunnedAddress, throwable ->
          logger.trace { "STUN/TURN address: $stunnedAddress" }
          when (throwable) {
            null -> {
              // For example, starting at 1000 ms and getting a reply at 1350 ms logs 350 ms.
              val timePassed = System.currentTimeMillis() - getStunnedAddressStartTime
              logger.info("Got address over STUN/TURN: $stunnedAddress, STUN/TURN server URL: $stunServer, time: $timePassed ms")
              firstRespondedServerFuture.complete(stunnedAddress)
            }
            else -> logger.error("Error while trying to connect to STUN/TURN server $stunServer", throwable)
          }
        }
      }.toTypedArray().let { CompletableFuture.allOf(*it) }.whenComplete { _, throwable ->
        if (throwable != null) {
          // allOf fails only after every per-server future has finished and one of them failed.
          // Completing with null then lets the await below return without waiting for the timeout.
          firstRespondedServerFuture.complete(null)
        }
      }
      val stunnedAddress = try {
        // With the default of 4 seconds, the TimeoutCancellationException is caught below and
        // turned into a null result.
        withTimeout(timeout) {
          firstRespondedServerFuture.await()
        }
      }
      catch (e: TimeoutCancellationException) {
        logger.info("Failed to find STUN/TURN server in ${Formats.formatDuration(timeout)}")
        null
      }

      if (stunnedAddress == null) {
        logger.info("Failed to find STUN/TURN server, servers: $servers")
      }

      return stunnedAddress
    }
    finally {
      nestedDefinition.terminate()
    }
  }

  /**
   * Returns a future that the packet handler completes with the first mapped address from this
   * server. The thread keeps pinging even after that, until the lifetime ends or the thread is
   * interrupted.
   */
  fun maintainStunServerConnection(lifetime: Lifetime,
                                   socket: IDatagramSocketWrapper,
                                   stunTurnUrl: StunTurnUrl,
                                   pingDelay: Duration = Duration.ofSeconds(1)): CompletableFuture<InetSocketAddress> {
    val result = CompletableFuture<InetSocketAddress>()
    val threadName = "STUN/TURN connection thread ${socket.localAddress}"
    val connectionThread = thread(isDaemon = true, name = threadName) {
      try {
        logger.info("STUN/TURN server url: $stunTurnUrl")
        // Host resolution runs on the ping thread; a failure lands in the Throwable catch, and the
        // result is then never completed.
        val stunServerAddress = InetSocketAddress(InetAddress.getByName(stunTurnUrl.host), stunTurnUrl.portNotNull)
        if (lifetime.isNotAlive) {
          logger.debug("$threadName is not alive")
          return@thread
        }
        // The handler is registered before the first send so that a reply to the first request is
        // not missed.
        addStunPacketsHandler(lifetime, socket, stunTurnUrl, { inetAddress ->
          result.complete(inetAddress)
        })

        val bindingRequest = MessageHeader(MessageHeaderInterface.MessageHeaderType.BindingRequest)
        bindingRequest.addMessageAttribute(ChangeRequest())
        // The request is encoded once, and every ping resends these same bytes.
        val bytes = bindingRequest.bytes

        // Thread.interrupted clears the flag; an interrupt during sleep ends the loop through the
        // InterruptedException catch instead.
        while (lifetime.isAlive && !Thread.interrupted()) {
          logger.trace { "Send request for protocol ${stunTurnUrl.protocol.name} from ${socket.localAddress} to $stunServerAddress" }
          try {
            socket.send(bytes, stunServerAddress)
          } catch (t: Throwable) {
            logger.debug("Failed to send request for protocol ${stunTurnUrl.protocol.name} from ${socket.localAddress} to $stunServerAddress: ${t.message}", t)
          }
          Thread.sleep(pingDelay.toMillis())
        }
      }
      catch (e: InterruptedException) {
        logger.trace { "$threadName Interrupted" }
      }
      catch (t: Throwable) {
        logger.error("$threadName error: ${t.message}", t)
      }
    }
    // Terminating the lifetime passes the ping thread to ThreadUtil.gracefullyJoinThread.
    lifetime.onTermination {
      ThreadUtil.gracefullyJoinThread(connectionThread)
    }
    return result
  }

  private fun addStunPacketsHandler(
    lifetime: Lifetime,
    socketWrapper: IDatagramSocketWrapper,
    stunTurnUrl: StunTurnUrl,
    handler: (InetSocketAddress) -> Unit
  ) {
    // The first mapped address per subscription is logged at info level and repeats at trace
    // level.
    var loggedMappedAddress = false

    // The server host is resolved again here to select which incoming packets reach this callback.
    socketWrapper.adviseOnSpecificAddressPackets(lifetime, InetSocketAddress(InetAddress.getByName(stunTurnUrl.host), stunTurnUrl.portNotNull)) { packetBytes ->
      val bindingResponse = MessageHeader(MessageHeaderInterface.MessageHeaderType.BindingResponse)

      try {
        bindingResponse.parseAttributes(packetBytes)
      }
      catch (t: Throwable) {
        logger.warn("Failed to parse STUN/TURN packet (protocol: ${stunTurnUrl.protocol.name}) from ${stunTurnUrl.host}: ${t.message}", t)
        // Packets that fail to parse are dropped without affecting the result.
        return@adviseOnSpecificAddressPackets
      }

      // Responses that carry no MappedAddress attribute are ignored.
      val mappedAddress = bindingResponse.getMessageAttribute(MessageAttributeInterface.MessageAttributeType.MappedAddress) as? MappedAddress
        ?: return@adviseOnSpecificAddressPackets

      val stunServerMappedAddress = InetSocketAddress(mappedAddress.address.inetAddress, mappedAddress.port)
      if (!loggedMappedAddress) {
        logger.info("Mapped address (${stunTurnUrl.protocol.name}): $stunServerMappedAddress")
        loggedMappedAddress = true
      }
      else {
        logger.trace { "Mapped address (${stunTurnUrl.protocol.name}): $stunServerMappedAddress" }
      }

      // Later calls after the first do not change the already completed result future.
      handler(stunServerMappedAddress)
    }
  }
}
