/*
 * Holds a connection result's status and details. toCliResult turns them into a CliResult carrying
 * the status's code: 0 connected, 1 not connected, 2 failed.
 */
package com.jetbrains.thinclient.connect.result

import com.intellij.ide.CliResult

/** How a connection to a host ended. */
open class ConnectionOutcome(private val status: Status, private val details: String?) {
  enum class Status(private val code: Int) {
    CONNECTED(0), NOT_CONNECTED(1), FAILED(2);

    fun code(): Int = code
  }

  fun status(): Status = status

  fun details(): String? = details

  fun toCliResult(): CliResult = CliResult(status.code(), details)

  companion object {
    fun notConnected(): ConnectionOutcome = ConnectionOutcome(Status.NOT_CONNECTED, null)
  }
}
