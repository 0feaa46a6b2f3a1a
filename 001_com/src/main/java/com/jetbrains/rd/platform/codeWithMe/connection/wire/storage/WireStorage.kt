package com.jetbrains.rd.platform.codeWithMe.connection.wire.storage

import com.intellij.codeWithMe.ClientId
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import kotlin.time.Duration

/** The wire of one client's connection, alive while that connection is. */
interface WireEntry {
  fun lifetime(): Lifetime
}

/** Asks the other side for pings, each after [delay]. */
class PingRequestModel {
  val delay: IProperty<Duration> = Property(Duration.ZERO)

  fun setDelay(value: Duration) = delay.set(value)
}

class PingsAndDelayConfigModel(val pingRequestRdo: PingRequestModel?)

/** The pings of a wire: whether its other side answers, and the bandwidth it measured. */
class PingPropagatorModel(
  val connected: IPropertyView<Boolean>,
  val bandwidthCalibrationRdo: IPropertyView<Long>,
  val pingsAndDelayConfigRdo: PingsAndDelayConfigModel?,
)

class WireModel(@Suppress("PropertyName") val jb_pingPropagator: PingPropagatorModel)

/** The state of a client's wire. */
class WireState(val model: WireModel)

/** The state of a guest's wire, as the host asks it for pings. */
class GuestClientState(val pingRequestRdo: PingRequestModel)

/** The wires of the connected clients, by client id. */
interface WireStorage {
  fun getEntry(clientId: ClientId): WireEntry?

  fun getState(clientId: ClientId): WireState?

  fun getGuestClientsStates(): List<WireState>

  fun getGuestClientsState(clientId: ClientId): GuestClientState?
}
