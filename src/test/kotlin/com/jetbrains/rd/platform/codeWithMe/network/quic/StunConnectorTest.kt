/*
 * Tests StunConnector.getStunnedAddress against two loopback UDP sockets on ephemeral ports. One
 * socket never reads; the other is served by a background thread that answers STUN binding
 * requests. The fake server reports the sender's own source address, so the expected result is the
 * client socket's local address. cleanUp terminates the lifetime and closes both server sockets,
 * and closing the STUN socket also ends the answering thread.
 */
package com.jetbrains.rd.platform.codeWithMe.network.quic

import com.jetbrains.rd.platform.codeWithMe.network.DatagramSocketWrapper
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import de.javawi.jstun.attribute.MappedAddress
import de.javawi.jstun.header.MessageHeader
import de.javawi.jstun.header.MessageHeaderInterface
import de.javawi.jstun.util.Address
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StunConnectorTest {
  private val loopback = InetAddress.getLoopbackAddress()
  private val lifetime = LifetimeDefinition()
  private val silentServer = DatagramSocket(0, loopback)
  private val stunServer = DatagramSocket(0, loopback)

  init {
    // Answers each binding request with the address the request came from.
    thread(isDaemon = true) {
      val buffer = ByteArray(1024)
      while (!stunServer.isClosed) {
        val request = DatagramPacket(buffer, buffer.size)
        runCatching { stunServer.receive(request) }.onFailure { return@thread }
        val response = MessageHeader(MessageHeaderInterface.MessageHeaderType.BindingResponse)
        // The transaction ID is copied from the request so the client can match the response to
        // its request. parseHeader reads the whole reused buffer.
        response.setTransactionID(MessageHeader.parseHeader(request.data).transactionID)
        response.addMessageAttribute(MappedAddress().apply {
          address = Address(request.address.address)
          port = request.port
        })
        val bytes = response.bytes
        stunServer.send(DatagramPacket(bytes, bytes.size, request.socketAddress))
      }
    }
  }

  @AfterEach
  fun cleanUp() {
    lifetime.terminate()
    silentServer.close()
    stunServer.close()
  }

  private fun url(server: DatagramSocket) = StunTurnUrl(StunTurnUrl.Protocol.STUN, loopback.hostAddress, server.localPort)

  @Test
  fun `the first server that answers gives the mapped address, none answering gives null after the timeout`() = runBlocking {
    val socket = DatagramSocket(0, loopback)
    val wrapper = DatagramSocketWrapper(lifetime, socket)

    // The silent server comes first in the list, yet the result comes from the one that answers.
    val mapped = StunConnector.getStunnedAddress(lifetime, listOf(url(silentServer), url(stunServer)), wrapper)
    assertEquals(InetSocketAddress(loopback, socket.localPort), mapped)

    val started = System.nanoTime()
    // With only the silent server and a 500 ms timeout, the result is null. The elapsed time of at
    // least 500 ms shows that the call waited out the full timeout.
    assertNull(StunConnector.getStunnedAddress(lifetime, listOf(url(silentServer)), wrapper, Duration.ofMillis(500)))
    assertTrue(Duration.ofNanos(System.nanoTime() - started) >= Duration.ofMillis(500))
  }
}
