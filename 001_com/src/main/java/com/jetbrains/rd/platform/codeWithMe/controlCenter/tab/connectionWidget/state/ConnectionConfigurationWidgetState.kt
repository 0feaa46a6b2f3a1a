/*
 * Persistent state of the connection widget, built on BaseState property delegates: five duration
 * settings, each a value with a unit, and three flags for whether a panel is expanded.
 */
package com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.state

import com.intellij.openapi.components.BaseState
import kotlin.time.DurationUnit

/** A stored duration setting of the connection widget. */
class ConnectionConfigDurationStateProperty : BaseState() {
  /**
   * The raw count, read in unit; 0 in MILLISECONDS is the default.
   */
  var value: Long by property(0L)
  var unit: DurationUnit by property(DurationUnit.MILLISECONDS)
}

/** What the connection widget keeps: its settings and which of its panels are expanded. */
open class ConnectionConfigurationWidgetState : BaseState() {
  /**
   * Each setting gets its own fresh ConnectionConfigDurationStateProperty instance, so editing one
   * leaves the others unchanged.
   */
  var delayPingDirect: ConnectionConfigDurationStateProperty by property(ConnectionConfigDurationStateProperty())
  var delayPingUi: ConnectionConfigDurationStateProperty by property(ConnectionConfigDurationStateProperty())
  var connectionIdleTimeout: ConnectionConfigDurationStateProperty by property(ConnectionConfigDurationStateProperty())
  var pingsInterval: ConnectionConfigDurationStateProperty by property(ConnectionConfigDurationStateProperty())
  var transportLifetimeTerminationDelay: ConnectionConfigDurationStateProperty by property(ConnectionConfigDurationStateProperty())
  /**
   * All panels start collapsed.
   */
  var pingPanelExpanded: Boolean by property(false)
  var connectionStatePanelExpanded: Boolean by property(false)
  var connectionConfigPanelExpanded: Boolean by property(false)
}
