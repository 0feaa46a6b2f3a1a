package com.jetbrains.rd.platform.codeWithMe.network

import com.jetbrains.rd.util.lifetime.Lifetime
import java.net.InetSocketAddress
import java.net.SocketAddress

interface IDatagramSocketWrapper {
  val localAddress: SocketAddress

  fun send(bytes: ByteArray, address: InetSocketAddress)

  /** While [lifetime] is alive, [handler] gets each packet that comes from [address]. */
  fun adviseOnSpecificAddressPackets(lifetime: Lifetime, address: InetSocketAddress, handler: (ByteArray) -> Unit)
}
