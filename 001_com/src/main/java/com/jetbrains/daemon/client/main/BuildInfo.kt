/*
 * Holds the client build's version string as a fixed constant.
 */
package com.jetbrains.daemon.client.main

object BuildInfo {
  val VERSION: String = "0.9.9728"
}
