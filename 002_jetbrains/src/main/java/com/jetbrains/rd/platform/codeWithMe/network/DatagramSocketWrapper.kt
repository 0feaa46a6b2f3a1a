/*
 * Runs one daemon thread that blocks on the socket, copies each datagram out of a reused buffer
 * and passes it to the handlers registered for the sender's address. Handlers are kept per address
 * in copy-on-write lists, so the receiving thread can iterate while others add or remove handlers.
 * Ending the wrapper's lifetime closes the socket, which stops receive and ends the loop, and then
 * waits for the thread.
 */
package com.jetbrains.rd.platform.codeWithMe.network

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.util.lifetime.Lifetime
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/** Wraps [socket] for as long as [lifetime] is alive: a receiving thread hands each packet to the handlers of its source. */
class DatagramSocketWrapper(lifetime: Lifetime, private val socket: DatagramSocket) : IDatagramSocketWrapper {
  private val logger = Logger.getInstance(javaClass)
  private val handlers = ConcurrentHashMap<SocketAddress, CopyOnWriteArrayList<(ByteArray) -> Unit>>()

  override val localAddress: SocketAddress get() = socket.localSocketAddress

  init {
    val receiver = thread(isDaemon = true, name = "Datagram receiver $localAddress") {
      // 65535 bytes is enough for any datagram's payload.
      val buffer = ByteArray(65535)
      while (!socket.isClosed) {
        val packet = DatagramPacket(buffer, buffer.size)
        try {
          socket.receive(packet)
        }
        catch (e: Exception) {
          if (!socket.isClosed) logger.warn("Failed to receive on $localAddress", e)
          continue
        }
        // The buffer is overwritten by the next receive, so handlers get a copy of just this
        // packet's bytes.
        val bytes = packet.data.copyOfRange(packet.offset, packet.offset + packet.length)
        handlers[packet.socketAddress]?.forEach { handler ->
          runCatching { handler(bytes) }.onFailure { logger.warn("Handler of packets from ${packet.socketAddress} failed", it) }
        }
      }
    }
    lifetime.onTermination {
      socket.close()
      receiver.join()
    }
  }

  override fun send(bytes: ByteArray, address: InetSocketAddress) = socket.send(DatagramPacket(bytes, bytes.size, address))

  override fun adviseOnSpecificAddressPackets(lifetime: Lifetime, address: InetSocketAddress, handler: (ByteArray) -> Unit) {
    handlers.computeIfAbsent(address) { CopyOnWriteArrayList() }.add(handler)
    // Only this handler is removed when its lifetime ends; other handlers for the same address
    // keep receiving.
    lifetime.onTermination { handlers[address]?.remove(handler) }
  }
}
