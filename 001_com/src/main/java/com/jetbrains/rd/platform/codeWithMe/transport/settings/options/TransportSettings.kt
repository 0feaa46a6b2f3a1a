/*
 * Holds three transport timings for the whole process; each option keeps a name, a default and a
 * current value, and the setters overwrite that value, which every holder of the option object
 * then sees.
 */
package com.jetbrains.rd.platform.codeWithMe.transport.settings.options

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/** The transport's timing settings; each keeps the value last set, or its option's default. */
object TransportSettings {
  class DurationOption(val name: String, val defaultValue: Duration) {
    /**
     * Volatile, so a value set on one thread is seen by readers on other threads.
     */
    @Volatile
    var value: Duration = defaultValue
  }

  /**
   * For example, the idle timeout reads 30 seconds until setConnectionIdleTimeout changes it.
   */
  private val connectionIdleTimeout = DurationOption("connectionIdleTimeout", 30.seconds)
  private val pingsInterval = DurationOption("pingsInterval", 5.seconds)
  private val transportLifetimeTerminationDelay = DurationOption("transportLifetimeTerminationDelay", 10.seconds)

  fun connectionIdleTimeoutOption(): DurationOption = connectionIdleTimeout

  fun pingsIntervalOption(): DurationOption = pingsInterval

  fun transportLifetimeTerminationDelayOption(): DurationOption = transportLifetimeTerminationDelay

  fun setConnectionIdleTimeout(value: Duration) {
    connectionIdleTimeout.value = value
  }

  fun setPingsInterval(value: Duration) {
    pingsInterval.value = value
  }

  fun setTransportLifetimeTerminationDelay(value: Duration) {
    transportLifetimeTerminationDelay.value = value
  }
}
